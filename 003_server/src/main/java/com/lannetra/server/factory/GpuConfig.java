/*
 * Holds the seven resource-name strings used for GPU requests. It can be built directly through
 * the all-arguments constructor, or through the nested builder, which starts from fixed defaults
 * and replaces only the keys given a non-null value; every field is final, so a built instance
 * does not change.
 */
package com.lannetra.server.factory;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class GpuConfig {
    private final String gpuKey;
    private final String gpuKeyVgpu;
    private final String gpuKeyVgpuCores;
    private final String gpuKeyVgpuMemPercent;
    private final String gpuShareKey;
    private final String gpuShareKeyMem;
    private final String gpuShareKeyNum;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The names map each constructor parameter, in order, to a property, so tools that read
     * java.beans.ConstructorProperties can build the object from named values.
     */
    @ConstructorProperties({"gpuKey", "gpuKeyVgpu", "gpuKeyVgpuCores", "gpuKeyVgpuMemPercent", "gpuShareKey",
            "gpuShareKeyMem", "gpuShareKeyNum"})
    public GpuConfig(String gpuKey, String gpuKeyVgpu, String gpuKeyVgpuCores, String gpuKeyVgpuMemPercent,
            String gpuShareKey, String gpuShareKeyMem, String gpuShareKeyNum) {
        this.gpuKey = gpuKey;
        this.gpuKeyVgpu = gpuKeyVgpu;
        this.gpuKeyVgpuCores = gpuKeyVgpuCores;
        this.gpuKeyVgpuMemPercent = gpuKeyVgpuMemPercent;
        this.gpuShareKey = gpuShareKey;
        this.gpuShareKeyMem = gpuShareKeyMem;
        this.gpuShareKeyNum = gpuShareKeyNum;
    }

    /**
     * Builder with default resource keys; null arguments keep the defaults.
     */
    public static final class Builder {
        /**
         * Defaults used when no override is given; gpuKey and gpuShareKey start from the same
         * string, so a builder with no overrides yields a config where those two keys are equal.
         */
        private String gpuKey = "nvidia.com/gpu";
        private String gpuKeyVgpu = "nvidia.com/vgpu";
        private String gpuKeyVgpuCores = "nvidia.com/gpucores";
        private String gpuKeyVgpuMemPercent = "nvidia.com/gpumem-percentage";
        private String gpuShareKey = "nvidia.com/gpu";
        private String gpuShareKeyMem = "volcano.sh/gpu-memory";
        private String gpuShareKeyNum = "volcano.sh/gpu-number";

        /**
         * Private so builders come only from GpuConfig.builder().
         */
        private Builder() {}

        /**
         * A null argument is ignored rather than stored, so passing null keeps the current value
         * and no field can become null through the builder; every setter below follows the same
         * rule.
         */
        public Builder gpuKey(String gpuKey) {
            if (gpuKey != null) {
                this.gpuKey = gpuKey;
            }
            return this;
        }

        public Builder gpuKeyVgpu(String gpuKeyVgpu) {
            if (gpuKeyVgpu != null) {
                this.gpuKeyVgpu = gpuKeyVgpu;
            }
            return this;
        }

        public Builder gpuKeyVgpuCores(String gpuKeyVgpuCores) {
            if (gpuKeyVgpuCores != null) {
                this.gpuKeyVgpuCores = gpuKeyVgpuCores;
            }
            return this;
        }

        public Builder gpuKeyVgpuMemPercent(String gpuKeyVgpuMemPercent) {
            if (gpuKeyVgpuMemPercent != null) {
                this.gpuKeyVgpuMemPercent = gpuKeyVgpuMemPercent;
            }
            return this;
        }

        public Builder gpuShareKey(String gpuShareKey) {
            if (gpuShareKey != null) {
                this.gpuShareKey = gpuShareKey;
            }
            return this;
        }

        public Builder gpuShareKeyMem(String gpuShareKeyMem) {
            if (gpuShareKeyMem != null) {
                this.gpuShareKeyMem = gpuShareKeyMem;
            }
            return this;
        }

        public Builder gpuShareKeyNum(String gpuShareKeyNum) {
            if (gpuShareKeyNum != null) {
                this.gpuShareKeyNum = gpuShareKeyNum;
            }
            return this;
        }

        /**
         * Passes the builder's current values to the constructor; the builder stays usable, and
         * later setter calls do not change configs already built.
         */
        public GpuConfig build() {
            return new GpuConfig(
                    this.gpuKey,
                    this.gpuKeyVgpu,
                    this.gpuKeyVgpuCores,
                    this.gpuKeyVgpuMemPercent,
                    this.gpuShareKey,
                    this.gpuShareKeyMem,
                    this.gpuShareKeyNum
            );
        }
    }
}
