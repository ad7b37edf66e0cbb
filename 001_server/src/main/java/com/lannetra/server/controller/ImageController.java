/*
 * Accepts an uploaded file, checks its name and extension, writes it briefly under a local
 * "upload" directory, copies it into the MinIO bucket named by the MINIO_PUBLIC_BUCKET system
 * config, and returns the object path plus the MinIO base URL. The caller's domain id, from the
 * "domain" request attribute or -1, selects both the MinIO client and the base URL from
 * FactoryCollection. Response codes are 0 on success, 3 for a rejected name or missing bucket
 * config, and 1 for an empty file or any exception.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.ImageUploadResponse;
import com.lannetra.server.utils.LogUtil;

import io.minio.MinioClient;
import io.minio.policy.PolicyType;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(description = "上传图片接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class ImageController extends BaseController {
    private static final Logger logger = Logger
            .getLogger(ImageController.class);

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Autowired
    private MessageUtil messageUtil;

    // 定义支持的文件扩展名集合
    private static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(Arrays.asList("pdf", "jpg", "png", "gif", "jpeg", "mp4", "ico"));

    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @RequestMapping(value = "/v1.1/mgr/image/upload", method = {RequestMethod.POST})
    @ApiOperation(value = "上传图片接口", notes = "")
    public ImageUploadResponse uploadPic(@RequestParam("imageFile") MultipartFile imageFile,
                                    HttpServletRequest request ) {
        ImageUploadResponse res = new ImageUploadResponse();

        try {
            Domain domain = new Domain();
            Long domainId = -1L;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception ignored) {}
            domain.setId(domainId);

            // A missing name or one containing ".." is rejected with code 3 before any file is
            // written.
            String originalFilename = imageFile.getOriginalFilename();
            // 文件名及扩展名校验
            if (originalFilename == null || originalFilename.contains("..")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.image.upload.name.error"));
                return res;
            }
            // The extension is lower-cased before the whitelist check, so "photo.PNG" passes as
            // "png", and a name with no extension yields "" and is rejected.
            String fileExtension = FilenameUtils.getExtension(originalFilename).toLowerCase();
            if (!ALLOWED_EXTENSIONS.contains(fileExtension)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.image.upload.name.error"));
                return res;
            }
            // The stored name is a hyphen-free random UUID plus the checked extension, so the
            // client's file name never reaches the disk or the bucket.
            String fileName = UUID.randomUUID().toString().replaceAll("-","") + "." + fileExtension;

            // An empty upload skips all storage and falls through to code 1.
            if (!imageFile.isEmpty()) {
                // Relative path, so the temporary file lands in the process's working directory.
                File dir = new File("upload");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // 保存文件
                File destFile = new File(dir, fileName);
                imageFile.transferTo(destFile);

                // The bucket config is checked only after the file is saved locally, so a missing
                // config returns code 3 without reaching the deletion below.
                SystemConfig miniobucket = systemConfigRepository.findByConfigName("MINIO_PUBLIC_BUCKET");
                if (miniobucket == null) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.image.upload.miniobucket.error"));
                    return res;
                }

                MinioClient minioClient = FactoryCollection.minioClient(domain.getId());

                // A missing bucket is created and opened to read-only access for every object
                // prefix, so the returned URL can be fetched without credentials.
                boolean exist = minioClient.bucketExists(miniobucket.getConfigValue());
                if (!exist) {
                    minioClient.makeBucket( miniobucket.getConfigValue());
                    minioClient.setBucketPolicy( miniobucket.getConfigValue(), "*", PolicyType.READ_ONLY);
                }

                // Uploads from the temporary file path on disk, keeping the client's declared
                // content type.
                minioClient.putObject( miniobucket.getConfigValue(), fileName, "./" + dir +  File.separator + fileName, imageFile.getContentType());
                String pic = minioClient.getObjectUrl(miniobucket.getConfigValue(), fileName);

                // 操作完成后删除临时文件
                if (destFile.exists()) {
                    destFile.delete();
                }

                // Removes the MinIO base URL from the object URL so the client gets a
                // bucket-relative path and joins it with the separately returned minio field.
                res.setPic(pic.replaceAll(FactoryCollection.minioUrl(domain.getId()), ""));
                res.setMinio(FactoryCollection.minioUrl(domain.getId()));
                res.setCode(0);
                return res;
            }
            // Reached only for an empty file.
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.image.upload.error"));
            return res;
        } catch (Exception e) {
            // Any failure in saving, bucket handling or upload is logged and reported as code 1.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.image.upload.error"));
            return res;
        }
    }

}
