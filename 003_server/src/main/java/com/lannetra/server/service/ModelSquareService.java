/*
 * Declares the model-square contract: publishing, toggling and listing model services, detail
 * views that take an isAdmin flag, chat calls and token statistics. Paged results come back as a
 * PageVo of ModelSquareServiceEntityVo.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.ModelSquareServiceQuery;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.response.SquareServiceDetailResponse;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import java.io.PrintWriter;

/**
 * chat returns its answer as a String, while streamChat returns nothing and writes only to the
 * PrintWriter the caller supplies; tokenStatistic returns a fastjson JSONArray.
 */
public interface ModelSquareService {

    //发布llm 、向量化 服务
    void createOrUpdateModelService(ModelServiceRequest param);

    //获取 llm 模型列表
    PageVo<ModelSquareServiceEntityVo> selectAll(ModelSquareServiceQuery param);

    //启用、禁用
    void toggleStatus(String id);

    //发布模型服务 弹窗
    ModelServiceRequestInfoResponse getModelServiceRequestInfo(String id, Boolean isAdmin);

    //发布 设置 ：服务调用详情
    SquareServiceDetailResponse serviceDetail(String id, Boolean isAdmin);

    //获取API列表
    PageVo<ModelSquareServiceEntityVo> serviceSearchList(ModelSquareServiceQuery queryBo);

    //chat 调用：问答模型、向量
    String chat(ChatCompletionRequest param);

    //streamChat 问答模型流式返回
    void streamChat(ChatCompletionRequest param, PrintWriter writer);

    //tokens统计
    JSONArray tokenStatistic(String userId, Long start, Long end, Integer type, String serviceId);
}
