/*
 * Describes one column of a trial table: a parameter name, its type string and its feasible-space
 * values. Lombok's @Builder generates a builder that calls the package-private all-arguments
 * constructor. The @ConstructorProperties names let libraries such as Jackson bind JSON fields to
 * that constructor's arguments, and the setters still allow changes after construction.
 */
package com.lannetra.server.automl.domain;

import lombok.Builder;

import java.beans.ConstructorProperties;
import java.util.List;

@Builder
public class TrialHeaderVO {

    private String name;
    private String type;
    /**
     * Always a list of strings whatever the type, so numeric bounds travel as text.
     */
    private List<String> feasibleSpace;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<String> getFeasibleSpace() {
        return feasibleSpace;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFeasibleSpace(List<String> feasibleSpace) {
        this.feasibleSpace = feasibleSpace;
    }

    @ConstructorProperties({"name", "type", "feasibleSpace"})
    TrialHeaderVO(String name, String type, List<String> feasibleSpace) {
        this.name = name;
        this.type = type;
        this.feasibleSpace = feasibleSpace;
    }
}
