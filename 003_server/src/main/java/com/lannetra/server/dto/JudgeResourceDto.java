/*
 * Mutable bean, with Lombok getters and setters, holding GPU, pack, multiple, replica and identity
 * values for a resource request.
 */
package com.lannetra.server.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public class JudgeResourceDto {
    private String gpuType;
    private Integer packType;
    /**
     * Two-level map, keyed by strings, whose leaves are integer amounts.
     */
    private Map<String, Map<String, Integer>> machineFree;
    private Integer gpuMinShareMem;
    private Integer allMultiple;
    private Integer cpuMultiple;
    private Integer memMultiple;
    private Integer gpuMultiple;
    private Integer gpuShareMem;
    private Integer replica;
    private String  name;
    private String guid;
    private String operate;

}
