/*
 * Saves JobParams rows directly, each with a user, department and price package in the default
 * domain, then checks JobParamController against them. The checks cover listing by a name prefix,
 * the displayed image and package text, the start command built from an entrypoint and params,
 * batch soft deletion that reports the ids it could not delete, and the list of framework names.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.entity.JobParams;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.ListJobParamResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class JobParamTest extends ManagementTestBase {

    @Autowired
    private JobParamController jobParamController;
    @Autowired
    private JobParamsRepository jobParamsRepository;
    @Autowired
    private PricePackageRepository pricePackageRepository;

    /**
     * Saves a parameter set with a fixed image and a sequence of 12 random UUID characters. Its
     * domain comes from the package, so the package and the parameters always share a domain.
     */
    private JobParams param(String name, User user, OrgConfigDepartment dep, PricePackage pack, String entrypoint, String params) {
        JobParams param = new JobParams();
        param.setName(name);
        param.setSequence(UUID.randomUUID().toString().substring(0, 12));
        param.setUser(user);
        param.setDepartment(dep);
        param.setDomain(pack.getDomain());
        param.setPack(pack);
        param.setImage("registry.local/ai/tensorflow:2.4");
        param.setEntrypoint(entrypoint);
        param.setParams(params);
        param.setDeleted(0);
        param.setCreatedAt(new Date());
        return jobParamsRepository.save(param);
    }

    @Test
    void listsShowsTheStartCommandAndDeletesParams() throws Exception {
        User user = newPortalUser();
        // createDep gives the user a department in their organisation, to which the parameter sets
        // are attached.
        OrgConfigDepartment dep = accountService.createDep(user, user.getOrganization());
        PricePackage pack = new PricePackage();
        pack.setName("pack-" + UUID.randomUUID());
        // Memory is the only figure set on the package, so its text is expected to be the memory
        // label followed by ":8GB".
        pack.setMemoryNum(8);
        pack.setDeleted(0);
        pack.setDomain(domainRepository.findOne(domainId()));
        pricePackageRepository.save(pack);
        // A random prefix shared by both names lets the name filter return exactly these two rows.
        String prefix = "jp" + UUID.randomUUID().toString().substring(0, 8);
        // One params value is a JSON object and the other a list of name/value objects, covering
        // both forms the start command is built from.
        JobParams map = param(prefix + "-map", user, dep, pack, "code:/work/train.py", "{\"data\":\"ds:/mnt/data\"}");
        JobParams array = param(prefix + "-array", user, dep, pack, "run.sh", "[{\"name\":\"lr\",\"value\":\"0.1\"}]");
        nextRequest();

        ResultListResponse<ListJobParamResponse> list = jobParamController.listJobParam(prefix, null, 0, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(2, list.getList().size());
        // The listing shows the image without its registry path: registry.local/ai/tensorflow:2.4
        // is shown as tensorflow:2.4.
        assertEquals("tensorflow:2.4", list.getList().get(0).getImage());
        assertEquals(msg("msg.pricepackage.config.memory") + ":8GB", list.getList().get(0).getPackageValue());
        // Expected: the code: prefix and directory of the entrypoint are dropped and the .py
        // script is run with python; data=ds:/mnt/data becomes --data=/mnt/data. The list form on
        // the next line gives sh run.sh --lr=0.1.
        assertEquals("python train.py --data=/mnt/data", jobParamController.getJobParam(map.getId(), request).getList().get(0).getStartCommand());
        assertEquals("sh run.sh --lr=0.1", jobParamController.getJobParam(array.getId(), request).getList().get(0).getStartCommand());

        // A resizable list holding one real id and Long.MAX_VALUE. The overall code is still 0,
        // and only the unknown id comes back in errorIds.
        BatchDeleteResultResponse deleted = jobParamController.deleteJobParam(new ArrayList<>(Arrays.asList(map.getId(), Long.MAX_VALUE)), request);
        assertEquals(0, deleted.getCode());
        assertEquals(Collections.singletonList(Long.MAX_VALUE), deleted.getErrorIds());
        nextRequest();
        // The deleted row is kept with deleted 1, and the prefix listing now holds only the
        // list-form parameters.
        assertEquals(1, jobParamsRepository.findOne(map.getId()).getDeleted());
        assertEquals(1, jobParamController.listJobParam(prefix, null, null, null, null, 1, 10, request).getList().size());
        assertEquals(msg("msg.resource.job.not.exist.error"), jobParamController.getJobParam(Long.MAX_VALUE, request).getMessage());
    }

    @Test
    void frameworkListNamesTheShippedFrameworks() {
        // Takes no request and must list at least tensorflow and pytorch; the list itself is the
        // failure text.
        ResultListResponse<String> res = jobParamController.example();
        assertEquals(0, res.getCode());
        assertTrue(res.getList().containsAll(Arrays.asList("tensorflow", "pytorch")), String.valueOf(res.getList()));
    }
}
