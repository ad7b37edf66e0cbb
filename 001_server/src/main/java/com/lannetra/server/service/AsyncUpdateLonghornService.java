package com.lannetra.server.service;

import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.utils.LogUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Grows a Longhorn storage in the background: the storage is detached, its claim resized and it
 * is started again (StorageServiceFactory.addCapacity). The storage is then normal (1) again, or
 * failed (-1).
 */
@Service
public class AsyncUpdateLonghornService {

    private static final Logger logger = Logger.getLogger(AsyncUpdateLonghornService.class);

    @Autowired
    private StorageServiceFactory storageServiceFactory;
    @Autowired
    private StorageRepository storageRepository;

    /**
     * Runs on Spring's async executor only when called through the bean's proxy, not from inside
     * this class.
     */
    @Async
    public void updateLonghorn(K8sFactory k8sFactory, Storage storage, Integer capacity) {
        Integer status = 1;
        try {
            storageServiceFactory.addCapacity(storage, capacity, k8sFactory);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // Any failure in detach, resize or restart leaves the storage at -1.
            status = -1;
        }
        // The row is reloaded by id, so only the status is written onto current data, not the
        // possibly stale argument.
        Storage s = storageRepository.findOne(storage.getId());
        s.setStatus(status);
        storageRepository.save(s);
    }
}
