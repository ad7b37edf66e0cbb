/*
 * Lists model frameworks for inference services, split into platform images and user images, each
 * grouped in a map from a string key to lists of framework entries.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

/**
 * 模型框架列表
 */
@ApiModel(value = "模型框架列表")
public class InferenceServiceFrameListResponse extends ResultResponse {
    @ApiModelProperty(value = "平台镜像列表")
    private Map<String, List<ServiceFrameModel>> frames;

    /**
     * Same shape as frames but for user images; either map is null if its setter is never called.
     */
    @ApiModelProperty(value = "用户镜像列表")
    private Map<String, List<ServiceFrameModel>> uframes;

    public Map<String, List<ServiceFrameModel>> getFrames() {
        return frames;
    }

    public Map<String, List<ServiceFrameModel>> getUframes() {
        return uframes;
    }


    public void setFrames(Map<String, List<ServiceFrameModel>> frames) {
        this.frames = frames;
    }

    public void setUframes(Map<String, List<ServiceFrameModel>> uframes) {
        this.uframes = uframes;
    }
}
