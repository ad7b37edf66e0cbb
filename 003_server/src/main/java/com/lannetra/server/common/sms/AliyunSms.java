/*
 * Wraps three calls of the public SMS API: send a message, list templates and add a template. Each
 * call builds a new async client from the caller's access key pair, blocks on the future with get,
 * and closes the client through try-with-resources. The endpoint and protocol sit in static fields
 * that Spring fills through the setters when it creates this component, so a client built before
 * that uses the defaults.
 */
package com.lannetra.server.common.sms;

import com.aliyun.auth.credentials.Credential;
import com.aliyun.auth.credentials.provider.StaticCredentialProvider;
import com.aliyun.sdk.service.dysmsapi20170525.AsyncClient;
import com.aliyun.sdk.service.dysmsapi20170525.models.AddSmsTemplateRequest;
import com.aliyun.sdk.service.dysmsapi20170525.models.AddSmsTemplateResponseBody;
import com.aliyun.sdk.service.dysmsapi20170525.models.QuerySmsTemplateListRequest;
import com.aliyun.sdk.service.dysmsapi20170525.models.QuerySmsTemplateListResponseBody;
import com.aliyun.sdk.service.dysmsapi20170525.models.SendSmsRequest;

import java.util.concurrent.ExecutionException;

import darabonba.core.client.ClientOverrideConfiguration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信（dysmsapi 2017-05-25）。服务地址与协议取自配置 aliyun.sms.endpoint / aliyun.sms.protocol
 */
@Component
public class AliyunSms {

    /**
     * Static so that the static client factory can read them; the instance setters below write
     * them.
     */
    private static String endpoint = "dysmsapi.aliyuncs.com";
    private static String protocol = "HTTPS";

    /**
     * Spring calls an annotated setter with the property value, or with the default after the
     * colon when the property is unset.
     */
    @Value("${aliyun.sms.endpoint:dysmsapi.aliyuncs.com}")
    public void setEndpoint(String value) {
        endpoint = value;
    }

    @Value("${aliyun.sms.protocol:HTTPS}")
    public void setProtocol(String value) {
        protocol = value;
    }

    /**
     * The region is fixed; the endpoint override decides which host is actually called.
     */
    private static AsyncClient client(String accessKeyId, String accessKeySecret) {
        return AsyncClient.builder()
                .region("cn-hangzhou")
                .credentialsProvider(StaticCredentialProvider.create(Credential.builder()
                        .accessKeyId(accessKeyId).accessKeySecret(accessKeySecret).build()))
                .overrideConfiguration(ClientOverrideConfiguration.create()
                        .setEndpointOverride(endpoint).setProtocol(protocol))
                .build();
    }

    public void sendSms(String accessKeyId, String accessKeySecret, String phone, String signName,
                        String templateCode, String templateParam) throws InterruptedException, ExecutionException {
        try (AsyncClient client = client(accessKeyId, accessKeySecret)) {
            // get blocks until the reply arrives, and a failed request surfaces as
            // ExecutionException wrapping the cause; the reply is not returned to the caller.
            client.sendSms(SendSmsRequest.builder().phoneNumbers(phone).signName(signName)
                    .templateCode(templateCode).templateParam(templateParam).build()).get();
        }
    }

    public QuerySmsTemplateListResponseBody QuerySmsTemplateList(String accessKeyId, String accessKeySecret,
            Integer pageIndex, Integer pageSize) throws InterruptedException, ExecutionException {
        try (AsyncClient client = client(accessKeyId, accessKeySecret)) {
            // Returns only the response body, after blocking on the future.
            return client.querySmsTemplateList(QuerySmsTemplateListRequest.builder()
                    .pageIndex(pageIndex).pageSize(pageSize).build()).get().getBody();
        }
    }

    public AddSmsTemplateResponseBody AddSmsTemplate(String accessKeyId, String accessKeySecret, Integer templateType,
            String templateName, String templateContent, String remark) throws InterruptedException, ExecutionException {
        try (AsyncClient client = client(accessKeyId, accessKeySecret)) {
            // Blocks in the same way and returns only the response body.
            return client.addSmsTemplate(AddSmsTemplateRequest.builder().templateType(templateType)
                    .templateName(templateName).templateContent(templateContent).remark(remark).build()).get().getBody();
        }
    }
}
