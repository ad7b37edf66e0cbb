package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.DatasetRepository;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.DataSetPathRequest;
import com.lannetra.server.model.request.DatasetCreateRequest;
import com.lannetra.server.model.request.DatasetSortPageRequest;
import com.lannetra.server.model.request.IdNameRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.response.DataSetPathResponse;
import com.lannetra.server.model.response.DatasetModel;
import com.lannetra.server.model.response.DatasetVersionsResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.minio.MinioClient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Dataset files live in the S3 stand-in (bucket ai-dataset). */
class DatasetTest extends PortalTestBase {

    @Autowired private DatasetController datasetController;
    @Autowired private DatasetRepository datasetRepository;
    @Autowired private MessageUtil messageUtil;

    @Test
    void createsListsAndRemovesADatasetWithItsFiles() throws Exception {
        // An empty request asks for a new sequence, whose first version is V001.
        DataSetPathResponse path = datasetController.minioPath(new DataSetPathRequest());
        assertEquals("V001", path.getVersion());
        // Files go under username/sequence/version/ in the bucket ai-dataset.
        String prefix = USERNAME + "/" + path.getSeq() + "/V001/";
        assertTrue(path.getPath().endsWith("/minio/upload/ai-dataset/" + prefix));

        // substring(24) keeps the last 12 hex characters of the 36-character UUID.
        String name = "ds" + UUID.randomUUID().toString().substring(24);
        ResultResponse created = datasetController.create(dataset(name, path.getSeq(), "V001"));
        assertEquals(1, (int) created.getCode());
        // The guid is the sequence followed by the version, for example "abc" gives "abcV001".
        assertEquals(path.getSeq() + "V001", created.getGuid());
        MinioClient s3 = FactoryCollection.minioClient(domain.getId());
        HttpResponse<String> uploaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(path.getPath() + "data.txt"))
                .header("Authorization", "Bearer " + datasetController.minioToken().getToken())
                .PUT(HttpRequest.BodyPublishers.ofString("hello")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, uploaded.statusCode(), uploaded.body());

        DatasetSortPageRequest query = new DatasetSortPageRequest();
        query.setName(name);
        DatasetModel listed = datasetController.list(query).getList().iterator().next();
        assertEquals("V001", listed.getVersion());
        DatasetVersionsResponse versions = datasetController.versions(listed.getId(), request);
        // "hello" is 5 bytes, converted with the converter that the versions route uses.
        assertEquals(SizeConverter.BTrim.convert(5L), versions.getVersions().get(0).getSize());
        DataSetPathRequest next = new DataSetPathRequest();
        next.setSeq(path.getSeq());
        // Passing an existing sequence yields its next version.
        assertEquals("V002", datasetController.minioPath(next).getVersion());

        IdsRequest ids = new IdsRequest();
        ids.setIds(Collections.singletonList(listed.getId()));
        datasetController.remove(ids, request);
        assertNull(datasetRepository.findOne(listed.getId())); // deleted rows are hidden (@Where deleted = 0)
        // Remove also deletes every object under the dataset's prefix.
        assertFalse(s3.listObjects("ai-dataset", prefix).iterator().hasNext());
    }

    @Test
    void refusesTakenNamesAndMissingStorageAndDropsVersions() throws Exception {
        // A random sequence lets findBySequence find exactly this dataset.
        String seq = UUID.randomUUID().toString().substring(24);
        String name = "ds" + UUID.randomUUID().toString().substring(24);
        datasetController.create(dataset(name, seq, "V001"));
        Long id = datasetRepository.findBySequence(seq).getId();
        String taken = messageUtil.getMessage("msg.dep.resource.name.exist.error", new String[]{messageUtil.getMessage("msg.type.dataset")});
        // Create and rename refuse a taken name with the same message, formatted with the dataset
        // type.
        assertEquals(taken, datasetController.create(dataset(name, seq, "V001")).getMessage());
        IdNameRequest rename = new IdNameRequest();
        rename.setId(id);
        rename.setName(name);
        assertEquals(taken, datasetController.rename(rename).getMessage());
        DatasetCreateRequest imported = dataset("ds" + UUID.randomUUID().toString().substring(24), seq, "V001");
        // The part before the colon names a storage that does not exist.
        imported.setStoragePath("-1:/ai/x");
        assertEquals(messageUtil.getMessage("msg.storage.not.exist"), datasetController.create(imported).getMessage());

        DatasetCreateRequest v2 = dataset(name, seq, "V002");
        // With an id, create adds a version to that dataset instead of making a new one.
        v2.setId(id);
        datasetController.create(v2);
        DatasetVersionsResponse versions = datasetController.versions(id, request);
        assertEquals("V002", versions.getCurrent());
        IdsRequest drop = new IdsRequest();
        // The version ids come from the list read before any drop; the V001 id stays valid after
        // V002 goes.
        drop.setIds(Collections.singletonList(versions.getVersions().stream().filter(v -> v.getVersion().equals("V002")).findFirst().get().getId()));
        datasetController.removeVersion(drop);
        // Dropping the current version makes the remaining one current.
        assertEquals("V001", datasetController.versions(id, request).getCurrent());
        drop.setIds(Collections.singletonList(versions.getVersions().stream().filter(v -> v.getVersion().equals("V001")).findFirst().get().getId()));
        datasetController.removeVersion(drop); // the last version takes the dataset with it
        assertNull(datasetRepository.findOne(id));
    }

    private DatasetCreateRequest dataset(String name, String seq, String version) {
        DatasetCreateRequest dto = new DatasetCreateRequest();
        dto.setName(name);
        dto.setSeq(seq);
        dto.setVersion(version);
        dto.setType(0);
        return dto;
    }
}
