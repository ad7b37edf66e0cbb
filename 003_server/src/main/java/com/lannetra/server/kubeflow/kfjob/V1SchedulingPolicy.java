/*
 * Holds two scheduling settings, minAvailable and priorityClass, as a mutable bean that Gson maps
 * to the @SerializedName JSON keys and that V1RunPolicy nests. It follows the same pattern as
 * V1RunPolicy: fluent setters, a canEqual-based equals, and a hashCode built from 59 and 43.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

public class V1SchedulingPolicy {
    @SerializedName("minAvailable")
    private Integer minAvailable;
    @SerializedName("priorityClass")
    private String priorityClass;

    /**
     * Fluent setter returning this, e.g. new
     * V1SchedulingPolicy().minAvailable(2).priorityClass(name).
     */
    public V1SchedulingPolicy minAvailable(Integer minAvailable){
        this.minAvailable = minAvailable;
        return this;
    }

    public V1SchedulingPolicy priorityClass(String priorityClass){
        this.priorityClass = priorityClass;
        return this;
    }

    public Integer getMinAvailable() {
        return minAvailable;
    }

    public String getPriorityClass() {
        return priorityClass;
    }

    public void setMinAvailable(Integer minAvailable) {
        this.minAvailable = minAvailable;
    }

    public void setPriorityClass(String priorityClass) {
        this.priorityClass = priorityClass;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof V1SchedulingPolicy)) return false;
        final V1SchedulingPolicy other = (V1SchedulingPolicy) o;
        // Rejects the pairing if the other object's canEqual does not accept this instance.
        if (!other.canEqual((Object) this)) return false;
        final Object this$minAvailable = this.getMinAvailable();
        final Object other$minAvailable = other.getMinAvailable();
        // Two null values match; otherwise Integer.equals compares by value, not by reference.
        if (this$minAvailable == null ? other$minAvailable != null : !this$minAvailable.equals(other$minAvailable))
            return false;
        final Object this$priorityClass = this.getPriorityClass();
        final Object other$priorityClass = other.getPriorityClass();
        if (this$priorityClass == null ? other$priorityClass != null : !this$priorityClass.equals(other$priorityClass))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof V1SchedulingPolicy;
    }

    @Override
    public int hashCode() {
        // With minAvailable = 2 and priorityClass null the result is 1*59+2 = 61, then 61*59+43 =
        // 3642.
        final int PRIME = 59;
        int result = 1;
        final Object $minAvailable = this.getMinAvailable();
        result = result * PRIME + ($minAvailable == null ? 43 : $minAvailable.hashCode());
        final Object $priorityClass = this.getPriorityClass();
        result = result * PRIME + ($priorityClass == null ? 43 : $priorityClass.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields appear as "null" in the output.
        return "V1SchedulingPolicy(minAvailable=" + this.getMinAvailable() + ", priorityClass=" + this.getPriorityClass() + ")";
    }


}
