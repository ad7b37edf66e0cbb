/*
 * Runs asynchronous jobs that export a dataset version's annotation data into MinIO. The version's
 * annotation gives the Kubernetes namespace and storage to use, and FactoryCollection supplies the
 * per-domain MinIO endpoint, keys and Kubernetes access. One shell command then downloads the
 * export and pipes it into the bucket, and the version's status records the outcome.
 */
package com.lannetra.server.service;

import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceSpec;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class AnnotationService {

    final DatasetVersionRepository datasetVersionRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationService.class);


    @Async
    @Transactional
    public void exportData(Long versionId, Long domain_id) {
        DatasetVersion version = datasetVersionRepository.findOne(versionId);
        Annotation annotation = version.getAnnotation();
        Storage targetStorage = annotation.getStorage();
        String minioUrl = FactoryCollection.minioUrl(domain_id);
        String mc_host;
        if(minioUrl.startsWith("https")) {
            mc_host = "https://" + FactoryCollection.minioAccessKey(domain_id) + ":" + FactoryCollection.minioSecretKey(domain_id) + "@" + minioUrl.substring(8);
        }
        else {
            mc_host = "http://" + FactoryCollection.minioAccessKey(domain_id) + ":" + FactoryCollection.minioSecretKey(domain_id) + "@" + minioUrl.substring(7);
        }
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain_id);
            // The annotation's GUID is used as the namespace holding the "svc-annotation" service.
            V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-annotation", annotation.getGuid(), null);
            V1ServiceSpec spec = service.getSpec();
            // The export is reached through the node port of the service's first port on the
            // domain's Kubernetes address.
            String exportUrl = "http://" + FactoryCollection.k8sAddr(domain_id) + ":" + spec.getPorts().get(0).getNodePort() +
                    "/api/projects/" + version.getLsProjectId() +
                    "/export?exportType=" + version.getLsProjectExportFormat();
            // $$ is the shell's PID, so each run gets its own temp file; rc keeps the exit code of
            // the chain so the file is removed on failure too and the code is still returned.
            String[] exportCommand = {
                    "sh", "-c", "export MC_HOST_minio=" + shellQuote(mc_host) + " && " +
                    "curl -f -o /tmp/export.$$ " + shellQuote(exportUrl) +
                            " -H " + shellQuote("Authorization: Token " + annotation.getToken()) + " && mc pipe " +
                            shellQuote("minio/" + "ai-dataset" + "/" + version.getObsPath()) + " < /tmp/export.$$ && unset MC_HOST_minio" +
                            "; rc=$?; rm -f /tmp/export.$$; exit $rc"
            };
            // Status becomes 1 whenever exec returns without throwing; its return value is not
            // inspected here.
            k8sFactory.exec(targetStorage.getGuid(), exportCommand, false);
            // 更新数据集版本状态
            version.setStatus(1);
        } catch (Exception e) {
            // Any failure, including a missing service or empty port list, sets status -1 and
            // stores the exception text.
            LOGGER.error("import dataset [{}-{}] failed", version.getDataset().getName(), version.getVersion(), e);
            version.setStatus(-1);
            version.setErrorMessage(e.toString());
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"', e.g. a'b becomes
     * 'a'"'"'b'; a null value is quoted as the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }
}
