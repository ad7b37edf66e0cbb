// Aliyun SMS (dysmsapi) stand-in on 127.0.0.1:8086.
package com.lannetra.hosts;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Aliyun SMS (dysmsapi 2017-05-25) stand-in for the Aliyun SMS SDK with its endpoint pointed here: the RPC
 * call at "/" with Action SendSms, AddSmsTemplate, QuerySmsTemplateList or QuerySmsTemplate (parameters from
 * the query, a form or a JSON body). Sent messages and added templates are kept in memory; GET
 * /admin/messages lists the messages sent (phone, sign, template code and parameters), for tests. No
 * signature is checked. Usage: SmsHost [port, default 8086].
 */
public final class SmsHost {
    private static final List<ObjectNode> MESSAGES = new ArrayList<>();
    private static final List<ObjectNode> TEMPLATES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Http.Fn rpc = SmsHost::rpc;
        Http.Router r = new Http.Router()
                .on("GET", "/admin/messages", q -> list(MESSAGES))
                .on("GET", "/", rpc).on("POST", "/", rpc);
        Http.serve(Http.port(args, 8086), r);
    }

    private static synchronized ArrayNode list(List<ObjectNode> l) {
        return Http.arr().addAll(l);
    }

    private static synchronized Object rpc(Http.Req q) throws Exception {
        ObjectNode res = Http.obj().put("RequestId", UUID.randomUUID().toString().toUpperCase()).put("Code", "OK").put("Message", "OK");
        String action = String.valueOf(q.param("Action"));
        switch (action) {
            case "SendSms":
                // Nothing is sent, and the sign name and template code are not checked, whereas
                // Aliyun rejects an unknown sign or template.
                MESSAGES.add(Http.obj().put("PhoneNumbers", q.param("PhoneNumbers")).put("SignName", q.param("SignName"))
                        .put("TemplateCode", q.param("TemplateCode")).put("TemplateParam", q.param("TemplateParam")).put("SendDate", Http.now()));
                return res.put("BizId", MESSAGES.size() + "^" + System.currentTimeMillis());
            case "AddSmsTemplate":
                String code = "SMS_" + (100000 + TEMPLATES.size() + 1);
                TEMPLATES.add(Http.obj().put("TemplateCode", code).put("TemplateName", q.param("TemplateName"))
                        .put("TemplateContent", q.param("TemplateContent")).put("TemplateType", Integer.parseInt(q.param("TemplateType", "0")))
                        .put("OuterTemplateType", Integer.parseInt(q.param("TemplateType", "0"))).put("AuditStatus", "AUDIT_STATE_PASS")
                        .put("CreateDate", Http.now()).put("OrderId", String.valueOf(TEMPLATES.size())));
                return res.put("TemplateCode", code);
            case "QuerySmsTemplate":
                for (ObjectNode t : TEMPLATES) {
                    if (t.get("TemplateCode").asText().equals(q.param("TemplateCode"))) {
                        res.setAll(t);
                        return res.put("TemplateStatus", 1);
                    }
                }
                return Http.Res.json(404, res.put("Code", "isv.SMS_TEMPLATE_ILLEGAL").put("Message", "template not found"));
            case "QuerySmsTemplateList":
                int index = Integer.parseInt(q.param("PageIndex", "1"));
                int size = Integer.parseInt(q.param("PageSize", "10"));
                res.put("TotalCount", TEMPLATES.size()).put("CurrentPage", index).put("PageSize", size);
                List<ObjectNode> page = TEMPLATES.subList(Math.min((index - 1) * size, TEMPLATES.size()), Math.min(index * size, TEMPLATES.size()));
                if (!page.isEmpty()) {
                    res.putArray("SmsTemplateList").addAll(page);
                }
                return res;
            default:
                return Http.Res.json(400, res.put("Code", "InvalidAction.NotFound").put("Message", "Specified api " + action + " is not found."));
        }
    }
}
