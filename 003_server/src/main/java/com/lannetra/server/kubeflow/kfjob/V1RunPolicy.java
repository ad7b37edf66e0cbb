/*
 * Carries a job's run policy as a mutable bean whose fields Gson maps to the @SerializedName JSON
 * keys: cleanPodPolicy, ttlSecondsAfterFinished, activeDeadlineSeconds, backoffLimit and a nested
 * V1SchedulingPolicy. Every field starts null and is filled through chained fluent setters or
 * plain setters. equals and hashCode read each field through its getter and use a canEqual check,
 * while toString prints all five fields on one line.
 */
package com.lannetra.server.kubeflow.kfjob;

import com.google.gson.annotations.SerializedName;

public class V1RunPolicy {
    @SerializedName("cleanPodPolicy")
    private String cleanPodPolicy;
    /**
     * Integer rather than int, so an unset value stays null and can be told apart from zero.
     */
    @SerializedName("ttlSecondsAfterFinished")
    private Integer ttlSecondsAfterFinished;
    @SerializedName("activeDeadlineSeconds")
    private Integer activeDeadlineSeconds;
    @SerializedName("backoffLimit")
    private Integer backoffLimit;
    /**
     * Nested object whose own equals, hashCode and toString are used when this policy is compared,
     * hashed or printed.
     */
    @SerializedName("schedulingPolicy")
    private V1SchedulingPolicy schedulingPolicy;

    /**
     * Each fluent setter assigns one field and returns this, e.g. new
     * V1RunPolicy().backoffLimit(3).activeDeadlineSeconds(600).
     */
    public V1RunPolicy cleanPodPolicy(String cleanPodPolicy) {
        this.cleanPodPolicy = cleanPodPolicy;
        return this;
    }


    public V1RunPolicy ttlSecondsAfterFinished(Integer ttlSecondsAfterFinished){
        this.ttlSecondsAfterFinished = ttlSecondsAfterFinished;
        return this;
    }

    public V1RunPolicy activeDeadlineSeconds(Integer activeDeadlineSeconds) {
        this.activeDeadlineSeconds = activeDeadlineSeconds;
        return this;
    }

    public V1RunPolicy backoffLimit(Integer backoffLimit) {
        this.backoffLimit = backoffLimit;
        return this;
    }

    public V1RunPolicy schedulingPolicy(V1SchedulingPolicy schedulingPolicy){
        this.schedulingPolicy = schedulingPolicy;
        return this;
    }


    public String getCleanPodPolicy() {
        return cleanPodPolicy;
    }

    public Integer getTtlSecondsAfterFinished() {
        return ttlSecondsAfterFinished;
    }

    public Integer getActiveDeadlineSeconds() {
        return activeDeadlineSeconds;
    }

    public Integer getBackoffLimit() {
        return backoffLimit;
    }

    public V1SchedulingPolicy getSchedulingPolicy() {
        return schedulingPolicy;
    }

    public void setCleanPodPolicy(String cleanPodPolicy) {
        this.cleanPodPolicy = cleanPodPolicy;
    }

    public void setTtlSecondsAfterFinished(Integer ttlSecondsAfterFinished) {
        this.ttlSecondsAfterFinished = ttlSecondsAfterFinished;
    }

    public void setActiveDeadlineSeconds(Integer activeDeadlineSeconds) {
        this.activeDeadlineSeconds = activeDeadlineSeconds;
    }

    public void setBackoffLimit(Integer backoffLimit) {
        this.backoffLimit = backoffLimit;
    }

    public void setSchedulingPolicy(V1SchedulingPolicy schedulingPolicy) {
        this.schedulingPolicy = schedulingPolicy;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // instanceof lets a subclass instance through here; the canEqual call below then decides
        // whether that pairing is accepted.
        if (!(o instanceof V1RunPolicy)) return false;
        final V1RunPolicy other = (V1RunPolicy) o;
        // Asks the other object whether it accepts this one; a subclass that overrides canEqual to
        // require its own type makes the comparison fail in both directions, so equals stays
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$cleanPodPolicy = this.getCleanPodPolicy();
        final Object other$cleanPodPolicy = other.getCleanPodPolicy();
        // Null-aware field check: two nulls match, a single null fails, otherwise equals on the
        // value decides; the same pattern repeats for each remaining field.
        if (this$cleanPodPolicy == null ? other$cleanPodPolicy != null : !this$cleanPodPolicy.equals(other$cleanPodPolicy))
            return false;
        final Object this$ttlSecondsAfterFinished = this.getTtlSecondsAfterFinished();
        final Object other$ttlSecondsAfterFinished = other.getTtlSecondsAfterFinished();
        if (this$ttlSecondsAfterFinished == null ? other$ttlSecondsAfterFinished != null : !this$ttlSecondsAfterFinished.equals(other$ttlSecondsAfterFinished))
            return false;
        final Object this$activeDeadlineSeconds = this.getActiveDeadlineSeconds();
        final Object other$activeDeadlineSeconds = other.getActiveDeadlineSeconds();
        if (this$activeDeadlineSeconds == null ? other$activeDeadlineSeconds != null : !this$activeDeadlineSeconds.equals(other$activeDeadlineSeconds))
            return false;
        final Object this$backoffLimit = this.getBackoffLimit();
        final Object other$backoffLimit = other.getBackoffLimit();
        if (this$backoffLimit == null ? other$backoffLimit != null : !this$backoffLimit.equals(other$backoffLimit))
            return false;
        final Object this$schedulingPolicy = this.getSchedulingPolicy();
        final Object other$schedulingPolicy = other.getSchedulingPolicy();
        if (this$schedulingPolicy == null ? other$schedulingPolicy != null : !this$schedulingPolicy.equals(other$schedulingPolicy))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof V1RunPolicy;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as result = result * 59 + fieldHash, using 43 for
        // a null field; with all fields null the first two steps give 1*59+43 = 102 and 102*59+43
        // = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $cleanPodPolicy = this.getCleanPodPolicy();
        result = result * PRIME + ($cleanPodPolicy == null ? 43 : $cleanPodPolicy.hashCode());
        final Object $ttlSecondsAfterFinished = this.getTtlSecondsAfterFinished();
        result = result * PRIME + ($ttlSecondsAfterFinished == null ? 43 : $ttlSecondsAfterFinished.hashCode());
        final Object $activeDeadlineSeconds = this.getActiveDeadlineSeconds();
        result = result * PRIME + ($activeDeadlineSeconds == null ? 43 : $activeDeadlineSeconds.hashCode());
        final Object $backoffLimit = this.getBackoffLimit();
        result = result * PRIME + ($backoffLimit == null ? 43 : $backoffLimit.hashCode());
        final Object $schedulingPolicy = this.getSchedulingPolicy();
        result = result * PRIME + ($schedulingPolicy == null ? 43 : $schedulingPolicy.hashCode());
        // int arithmetic wraps silently on overflow, which still leaves the result deterministic
        // for equal field values.
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and the nested schedulingPolicy is printed through its own
        // toString.
        return "V1RunPolicy(cleanPodPolicy=" + this.getCleanPodPolicy() + ", ttlSecondsAfterFinished=" + this.getTtlSecondsAfterFinished() + ", activeDeadlineSeconds=" + this.getActiveDeadlineSeconds() + ", backoffLimit=" + this.getBackoffLimit() + ", schedulingPolicy=" + this.getSchedulingPolicy() + ")";
    }


}
