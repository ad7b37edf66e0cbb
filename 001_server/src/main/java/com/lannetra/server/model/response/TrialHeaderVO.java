/*
 * Holds one trial header: a name, a type and its feasible-space strings, with getters and setters
 * generated by Lombok.
 */
package com.lannetra.server.model.response;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrialHeaderVO {

    private String name;

    private String type;

    private List<String> feasibleSpace;

    /**
     * The constructor is package-private, so outside code builds instances through the generated
     * builder or through frameworks that bind by the named parameters.
     */
    @Builder
    @ConstructorProperties({"name", "type", "feasibleSpace"})
    TrialHeaderVO(String name, String type, List<String> feasibleSpace) {
        this.name = name;
        this.type = type;
        this.feasibleSpace = feasibleSpace;
    }

}
