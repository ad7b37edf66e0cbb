/*
 * Holds the NAS settings of an experiment as a Gson-mapped bean with two fields, a graph
 * configuration and a list of operations, each read and written under the JSON key kept in its
 * SERIALIZED_NAME constant. Values come in through either the chaining methods, which return this
 * so calls can be strung together, or the void setters. The getters hand back the stored
 * references themselves. equals, hashCode and toString all cover the same two fields.
 */
package com.lannetra.server.kubeflow.katib;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * NasConfig contains config for NAS job
 */
@ApiModel(description = "NasConfig contains config for NAS job")
public class V1beta1NasConfig {
    
    public static final String SERIALIZED_NAME_GRAPH_CONFIG = "graphConfig";
    @SerializedName(SERIALIZED_NAME_GRAPH_CONFIG)
    private V1beta1GraphConfig graphConfig;

    public static final String SERIALIZED_NAME_OPERATIONS = "operations";
    @SerializedName(SERIALIZED_NAME_OPERATIONS)
    private List<V1beta1Operation> operations = null;

    public V1beta1NasConfig graphConfig(V1beta1GraphConfig graphConfig) {
        this.graphConfig = graphConfig;
        return this;
    }

   /**
     * Get graphConfig
     * @return graphConfig
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "")
    public V1beta1GraphConfig getGraphConfig() {
        return  graphConfig;
    }

    public void setGraphConfig(V1beta1GraphConfig graphConfig) {
        this.graphConfig = graphConfig;
    }

    public V1beta1NasConfig operations(List<V1beta1Operation> operations) {
        this.operations = operations;
        return this;
    }

    /**
     * Creates the list on first use, so adding to a fresh instance never meets a null list.
     * Otherwise the item is appended to whatever list was last set, including a list the caller
     * still holds.
     */
    public V1beta1NasConfig addOperationsItem(V1beta1Operation operationsItem) {
        if (this.operations == null) {
            this.operations = new ArrayList<>();
        }
        this.operations.add(operationsItem);
        return this;
    }

   /**
     * Get operations
     * @return operations
    **/
    @javax.annotation.Nullable
    @ApiModelProperty(value = "")
    public List<V1beta1Operation> getOperations() {
        return  operations;
    }

    public void setOperations(List<V1beta1Operation> operations) {
        this.operations = operations;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1beta1NasConfig v1beta1NasConfig = (V1beta1NasConfig) o;
        // A null operations list and an empty one compare unequal, so two configs can differ only
        // in how their list was started.
        return Objects.equals(this.graphConfig, v1beta1NasConfig.graphConfig) &&
            Objects.equals(this.operations, v1beta1NasConfig.operations);
    }

    @Override
    public int hashCode() {
        return Objects.hash(graphConfig, operations);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1NasConfig {\n");
        sb.append("    graphConfig: ").append(toIndentedString(graphConfig)).append("\n");
        sb.append("    operations: ").append(toIndentedString(operations)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Indents every line after the first of a nested value. For example, "a {\n  x\n}" becomes
        // "a {\n      x\n    }", which nests it under its field label.
        return o.toString().replace("\n", "\n    ");
    }

}
