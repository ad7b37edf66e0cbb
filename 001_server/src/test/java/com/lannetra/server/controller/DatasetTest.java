/*
 * Tests DatasetController and UserService.deleteTeamResource against the database and the
 * ai-dataset bucket of the domain's MinIO client from FactoryCollection. newDataset stores an
 * image dataset with versions V1 and V2, each with an object path built from user name, dataset
 * sequence and version. The tests put files under those paths and check listing, version sizes and
 * downloads by base64 guid. They also check how deleting versions, whole datasets or a team moves
 * the current version, soft-deletes rows and removes stored files.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.dao.DatasetRepository;
import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.BatchDeleteReturnListResultResponse;
import com.lannetra.server.model.response.GetDatasetResponse;
import com.lannetra.server.model.response.GetDatasetVersionResponse;
import com.lannetra.server.model.response.ListDatasetResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.service.UserService;

import io.minio.MinioClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Datasets (files in the S3 stand-in's bucket ai-dataset) as the administrator lists, reads, downloads and deletes
 * them.
 */
class DatasetTest extends PortalFixture {

    @Autowired
    private DatasetController datasetController;
    @Autowired
    private DatasetRepository datasetRepository;
    @Autowired
    private DatasetVersionRepository datasetVersionRepository;
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    @Autowired
    private UserService userService;

    @Test
    void showsDownloadsAndDeletesADataset() throws Exception {
        Dataset dataset = newDataset(newDepartment());
        DatasetVersion first = dataset.getVersions().get(0);
        byte[] image = "t2 image bytes".getBytes();
        // The bucket is created only when absent, so repeated runs reuse it.
        if (!FactoryCollection.minioClient(domainId()).bucketExists("ai-dataset")) {
            FactoryCollection.minioClient(domainId()).makeBucket("ai-dataset"); // as the portal does at its first upload
        }
        // V1 gets a 2048-byte file, which the detail shows as 2048 / 1024 = 2KB. V2, the current
        // version, gets the bytes the download must return.
        FactoryCollection.minioClient(domainId()).putObject("ai-dataset", first.getObsPath() + "cat.png",
                new ByteArrayInputStream(new byte[2048]), 2048, "image/png");
        FactoryCollection.minioClient(domainId()).putObject("ai-dataset", dataset.getCurrent().getObsPath() + "dog.png",
                new ByteArrayInputStream(image), image.length, "image/png");

        // Filtering by the unique name yields exactly one dataset, described by its current
        // version V2 and by type 0 shown as Image.
        ResultListResponse<ListDatasetResponse> list = datasetController.listDateset(dataset.getName(), null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1L, list.getTotal());
        assertEquals("V2", list.getList().get(0).getVersion());
        assertEquals("Image", list.getList().get(0).getTypeValue());

        ResultListResponse<GetDatasetResponse> got = datasetController.getDataset(dataset.getId(), request);
        assertEquals(0, got.getCode(), got.getMessage());
        GetDatasetVersionResponse v1 = got.getList().get(0).getVersions().get(0);
        assertEquals("2KB", v1.getSize());
        assertEquals("Imported", v1.getStatusValue());

        // download takes the version guid encoded in base64. It writes the current version's file
        // into the mock response, with dog.png at the end of Content-Disposition.
        datasetController.download(EncodeUtil.encodeBase64(dataset.getCurrent().getGuid().getBytes()), request, response);
        assertArrayEquals(image, response.getContentAsByteArray());
        assertTrue(response.getHeader("Content-Disposition").endsWith("dog.png"));

        // Deleting only the current version V2 moves the dataset's current version to V1 and keeps
        // the dataset, so isReturnList is false.
        BatchDeleteReturnListResultResponse res = datasetController.deleteDateSetVersion(new ArrayList<>(Collections.singletonList(
                dataset.getCurrent().getId())), request);
        assertEquals(0, res.getCode(), res.getMessage());
        assertFalse(res.getIsReturnList());
        clear();
        assertEquals(first.getId(), datasetRepository.findOne(dataset.getId()).getCurrent().getId());

        List<Long> ids = new ArrayList<>(Arrays.asList(dataset.getId(), -1L));
        // Of the ids [dataset, -1], only the unknown -1 is reported as failed.
        assertEquals(Collections.singletonList(-1L), datasetController.deleteDateSet(ids, request).getErrorIds());
        clear();
        // soft-deleted datasets are hidden from every query
        assertNull(datasetRepository.findOne(dataset.getId()));
        // The version row is still readable by id and carries deleted 1.
        assertEquals(1, datasetVersionRepository.findOne(first.getId()).getDeleted());
    }

    @Test
    void deletingAVersionRemovesItsStoredFiles() throws Exception {
        Dataset dataset = newDataset(newDepartment());
        DatasetVersion current = dataset.getCurrent();
        MinioClient client = FactoryCollection.minioClient(domainId());
        if (!client.bucketExists("ai-dataset")) {
            client.makeBucket("ai-dataset");
        }
        // Only V2 gets a file; after V2 is deleted, no object is left under its path.
        client.putObject("ai-dataset", current.getObsPath() + "dog.png", new ByteArrayInputStream(new byte[16]), 16, "image/png");

        assertEquals(0, datasetController.deleteDateSetVersion(new ArrayList<>(Collections.singletonList(current.getId())), request).getCode());
        assertFalse(client.listObjects("ai-dataset", current.getObsPath()).iterator().hasNext());
    }

    @Test
    void deletingTheLastVersionsDeletesTheDatasetAndAnUnknownOneIsNotFound() throws Exception {
        Dataset dataset = newDataset(newDepartment());
        List<Long> both = new ArrayList<>();
        // Collects the ids of both versions so that the whole dataset is emptied.
        dataset.getVersions().forEach(v -> both.add(v.getId()));

        BatchDeleteReturnListResultResponse res = datasetController.deleteDateSetVersion(both, request);
        assertEquals(0, res.getCode(), res.getMessage());
        // Deleting every version deletes the dataset itself, which isReturnList signals and the
        // hidden row confirms.
        assertTrue(res.getIsReturnList());
        clear();
        assertNull(datasetRepository.findOne(dataset.getId()));

        assertEquals("The AutoML experiment does not exist.", datasetController.getDataset(-1L, request).getMessage());
    }

    @Test
    void deletingATeamRemovesTheFilesOfItsDatasets() throws Exception {
        OrgConfigDepartment department = newDepartment();
        Dataset dataset = newDataset(department);
        String prefix = dataset.getCurrent().getObsPath();
        if (!FactoryCollection.minioClient(domainId()).bucketExists("ai-dataset")) {
            FactoryCollection.minioClient(domainId()).makeBucket("ai-dataset");
        }
        FactoryCollection.minioClient(domainId()).putObject("ai-dataset", prefix + "dog.png",
                new ByteArrayInputStream(new byte[16]), 16, "image/png");

        // The team deletion runs through inTransaction with the department re-read by id.
        // Afterwards no object remains under the current version's path.
        inTransaction(() -> userService.deleteTeamResource("test", orgConfigDepartmentRepository.findOne(department.getId())));
        assertFalse(FactoryCollection.minioClient(domainId()).listObjects("ai-dataset", prefix).iterator().hasNext());
    }

    /** An image dataset of the department's user with the imported versions V1 and V2 (current), as the portal stores them. */
    private Dataset newDataset(OrgConfigDepartment department) {
        Dataset dataset = new Dataset();
        // Name and sequence take fresh random fragments, so datasets from different tests do not
        // share an object path.
        dataset.setName("t2-data-" + uid().substring(0, 8));
        dataset.setSequence(uid().substring(0, 12));
        dataset.setUser(userOf(department));
        dataset.setDepartment(department);
        dataset.setDomain(domain());
        dataset.setDeleted(0);
        dataset = datasetRepository.save(dataset);
        DatasetVersion current = null;
        // Saves V1 and then V2, so the loop variable ends on V2, which becomes the current
        // version.
        for (String v : new String[]{"V1", "V2"}) {
            current = new DatasetVersion();
            current.setDataset(dataset);
            current.setVersion(v);
            current.setGuid(uid());
            current.setType(0);
            current.setStatus(1);
            current.setSamples(1);
            current.setDeleted(0);
            // For user u1, sequence abc and version V1, the path is u1/abc/V1/, with the trailing
            // slash that file names are appended to.
            current.setObsPath(dataset.getUser().getUsername() + "/" + dataset.getSequence() + "/" + v + "/");
            current = datasetVersionRepository.save(current);
        }
        dataset.setCurrent(current);
        // Saved again so the dataset points at its current version, then returned as re-read by id
        // after clear().
        Long id = datasetRepository.save(dataset).getId();
        clear();
        return datasetRepository.findOne(id);
    }
}
