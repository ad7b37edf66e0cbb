/*
 * Tests repository management in the registry project frame_system together with logo upload, on
 * images pushed by the fixture's push helper and read back through harbor(). A logo goes up as a
 * real multipart HTTP request to the running server and is read back from the object store. It is
 * then set as a repository's logo and shown in the listing prefixed with the store's URL. Two
 * tests alter the MINIO_PUBLIC_BUCKET system setting and put it back in finally blocks. Repository
 * names carry a random uid part, so each run works on its own repositories.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.model.request.DeletePlatformImageTagRequest;
import com.lannetra.server.model.request.EditPlatfoemImageLogoRequest;
import com.lannetra.server.model.request.EditPlatfoemImageStatusRequest;
import com.lannetra.server.model.response.GetPlatformImageLabelResponse;
import com.lannetra.server.model.response.ImageUploadResponse;
import com.lannetra.server.model.response.ListPlatformImageResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * Platform images (repositories of the Harbor stand-in's project frame_system) with their logos (pictures
 * uploaded to the S3 stand-in's public bucket) as the administrator manages them.
 */
class PlatformImageTest extends PortalFixture {

    /**
     * Config name of the public bucket setting. The successful upload below stores under the
     * bucket this setting names, and with the setting absent the upload is refused.
     */
    private static final String BUCKET = "MINIO_PUBLIC_BUCKET";

    @Autowired
    private PlatformImageController platformImageController;
    @Autowired
    private ImageController imageController;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private ServletWebServerApplicationContext server;
    @Autowired
    private TestRestTemplate rest;

    /**
     * Uploads a picture as a browser does: a multipart request over HTTP, which the started server's Tomcat parses into
     * its own Part. The licence check answers the route over HTTP, so a valve of the server's context hands the parsed
     * request to the controller.
     */
    private ImageUploadResponse upload(String name, byte[] content) {
        // Takes the first child of the embedded Tomcat host as the web application's context; the
        // valve is added to that context's pipeline.
        Context context = (Context) ((TomcatWebServer) server.getWebServer()).getTomcat().getHost().findChildren()[0];
        AtomicReference<ImageUploadResponse> answer = new AtomicReference<>();
        // Read here, before the request is sent, and set on the request as its domain attribute
        // inside the valve.
        Long domain = domainId();
        // invoke never passes the request to the next valve. The request ends here, and the
        // controller's answer goes into the AtomicReference instead of the HTTP response.
        Valve valve = new ValveBase() {
            @Override
            public void invoke(Request req, Response res) throws IOException, ServletException {
                req.setAttribute("domain", domain);
                // Wrapping the Catalina request in StandardMultipartHttpServletRequest parses its
                // parts. getFile("imageFile") picks the field the form below sends.
                answer.set(imageController.uploadPic(new StandardMultipartHttpServletRequest(req).getFile("imageFile"), req));
            }
        };
        context.getPipeline().addValve(valve);
        try {
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // Overrides getFilename so the form part goes out with a file name. The upload judges
            // that name, as the .exe and ../ cases further down show.
            form.add("imageFile", new ByteArrayResource(content) {
                @Override
                public String getFilename() {
                    return name;
                }
            });
            // The HTTP response body is ignored; the result of the upload is whatever the valve
            // stored.
            rest.postForEntity("/v1.1/mgr/image/upload", form, String.class);
        } finally {
            // Removed in finally, so later requests reach the normal pipeline even if the post
            // throws.
            context.getPipeline().removeValve(valve);
        }
        // Stays null if the valve never ran.
        return answer.get();
    }

    @Test
    void uploadsALogoEnablesAndDeletesAPlatformImage() throws Exception {
        activeLabel();
        String name = "t2-img-" + uid().substring(0, 8);
        // Two tags: the listing then counts 2, and deleting v2 leaves v1 alone.
        push("frame_system/" + name + ":v1");
        push("frame_system/" + name + ":v2");
        byte[] png = "t2 logo bytes".getBytes();
        SystemConfig bucket = systemConfigRepository.findByConfigName(BUCKET);
        // Records whether this test created the setting, so the finally block deletes only a row
        // it added and leaves an existing one.
        boolean added = bucket == null;
        if (added) {
            bucket = new SystemConfig();
            bucket.setConfigName(BUCKET);
            bucket.setConfigValue("t2-public");
            bucket.setEncrypt(0);
            bucket = systemConfigRepository.save(bucket);
        }
        try {
            ImageUploadResponse logo = upload("logo.png", png);
            assertEquals(0, logo.getCode(), logo.getMessage());
            // The object name is the last path segment, and the whole path must be "/" + bucket +
            // "/" + object. For example, bucket t2-public and object a.png give /t2-public/a.png.
            String object = logo.getPic().substring(logo.getPic().lastIndexOf('/') + 1);
            assertEquals("/" + bucket.getConfigValue() + "/" + object, logo.getPic());
            // Reads the object back through the store client and compares its bytes with what was
            // uploaded.
            try (InputStream in = FactoryCollection.minioClient(domainId()).getObject(bucket.getConfigValue(), object)) {
                assertArrayEquals(png, in.readAllBytes());
            }

            EditPlatfoemImageLogoRequest setLogo = new EditPlatfoemImageLogoRequest();
            setLogo.setRepoName(name);
            setLogo.setLogo(logo.getPic());
            assertEquals(0, platformImageController.editPlatformImageLogo(setLogo, request).getCode());
            EditPlatfoemImageStatusRequest enable = new EditPlatfoemImageStatusRequest();
            enable.setName(name);
            enable.setTagName("v1");
            enable.setStatus(true);
            // Switches tag v1 from disabled (statusBefore false) to enabled (status true).
            enable.setStatusBefore(false);
            assertEquals(0, platformImageController.editPlatformImageStatus(enable, request).getCode());

            // Searches by the repository name, page 1 with 10 per page.
            ResultListResponse<ListPlatformImageResponse> list = platformImageController.listPlatformimage(name, null, 1, 10, request);
            assertEquals(0, list.getCode(), list.getMessage());
            ListPlatformImageResponse image = list.getList().get(0);
            assertEquals("frame_system/" + name, image.getName());
            assertEquals(2, image.getTags());
            assertTrue(image.getStatus());
            // The listing shows the stored relative path prefixed with the store URL for the
            // domain.
            assertEquals(FactoryCollection.minioUrl(domainId()) + logo.getPic(), image.getLogo());

            DeletePlatformImageTagRequest tag = new DeletePlatformImageTagRequest();
            tag.setName(name);
            tag.setTagName("v2");
            assertEquals(0, platformImageController.deletePlatformImageTag(tag, request).getCode());
            // After deleting v2, the registry lists only v1 for the repository.
            assertEquals(Collections.singletonList("v1"), harbor().repositoriesRepoNameTagsGet("frame_system/" + name, null).stream()
                    .map(DetailedTag::getName).collect(Collectors.toList()));
            assertEquals(0, platformImageController.deletePlatformImage(Collections.singletonList(name), request).getCode());
            // Once the repository is deleted, asking the registry for its tags throws ApiException
            // with code 404.
            assertEquals(404, assertThrows(ApiException.class,
                    () -> harbor().repositoriesRepoNameTagsGet("frame_system/" + name, null)).getCode());
        } finally {
            if (added) {
                systemConfigRepository.delete(bucket);
            }
        }
    }

    @Test
    void uploadTakesOnlyPicturesAndNeedsThePublicBucketSetting() {
        // A non-picture extension and a name with a parent-directory part are both refused with
        // the same message, even though the content type says image/png.
        ImageUploadResponse res = imageController.uploadPic(new MockMultipartFile("imageFile", "run.exe", "image/png", new byte[]{1}), request);
        assertEquals(3, res.getCode());
        assertEquals("Invalid file name.", res.getMessage());
        res = imageController.uploadPic(new MockMultipartFile("imageFile", "../logo.png", "image/png", new byte[]{1}), request);
        assertEquals("Invalid file name.", res.getMessage());

        // Removes the setting to reach the no-bucket case. The finally block saves a new row
        // carrying the old name, value, encrypt flag and remark.
        SystemConfig bucket = systemConfigRepository.findByConfigName(BUCKET);
        if (bucket != null) {
            systemConfigRepository.delete(bucket);
        }
        try {
            res = imageController.uploadPic(new MockMultipartFile("imageFile", "logo.png", "image/png", new byte[]{1}), request);
            assertEquals(3, res.getCode());
            assertEquals("Failed to create the storage bucket for the upload.", res.getMessage());
        } finally {
            if (bucket != null) {
                SystemConfig back = new SystemConfig();
                back.setConfigName(BUCKET);
                back.setConfigValue(bucket.getConfigValue());
                back.setEncrypt(bucket.getEncrypt());
                back.setRemark(bucket.getRemark());
                systemConfigRepository.save(back);
            }
        }
    }

    @Test
    void tagLabelsAreTheShippedFrameworksGpuAndX86WithTheTagsOwnSelected() throws Exception {
        String name = "t2-img-" + uid().substring(0, 8);
        push("frame_system/" + name + ":v1");
        // Attaches to tag v1 the first label that this labelsGet call returns. The assertions
        // below expect x86 selected and gpu not.
        harbor().repositoriesRepoNameTagsTagLabelsPost("frame_system/" + name, "v1", harbor().labelsGet("g", "x86", 0L, null, null).get(0));
        ResultListResponse<GetPlatformImageLabelResponse> res = platformImageController.getPlatformImageTagLabel(name, "v1", request);
        assertEquals(0, res.getCode(), res.getMessage());
        // Maps each label name to its selected flag. toMap throws on a duplicate name, so the
        // response must list each label once.
        Map<String, Integer> selected = res.getList().stream()
                .collect(Collectors.toMap(GetPlatformImageLabelResponse::getName, GetPlatformImageLabelResponse::getSelected));
        // The framework labels must be present; containsAll lets the response carry other labels
        // too.
        assertTrue(selected.keySet().containsAll(Arrays.asList("tensorflow", "pytorch")), selected.toString());
        assertEquals(Integer.valueOf(0), selected.get("gpu"));
        assertEquals(Integer.valueOf(1), selected.get("x86"));
    }

    @Test
    void aSearchCountsOnlyTheMatchingImages() throws Exception {
        String name = "t2-img-" + uid().substring(0, 8);
        push("frame_system/" + name + ":v1");
        // The name-b repository also contains the search text and the third does not. The total is
        // therefore 2, while a page size of 1 returns one item.
        push("frame_system/" + name + "-b:v1");
        push("frame_system/t2-other-" + uid().substring(0, 8) + ":v1");
        ResultListResponse<ListPlatformImageResponse> list = platformImageController.listPlatformimage(name, null, 1, 1, request);
        assertEquals(0, list.getCode(), list.getMessage());
        assertEquals(1, list.getList().size());
        assertEquals(2L, list.getTotalElements());
    }
}
