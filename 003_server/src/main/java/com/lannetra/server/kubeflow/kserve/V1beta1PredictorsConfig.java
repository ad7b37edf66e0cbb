/*
 * Holds one predictor configuration per model framework, and each field reads and writes under its
 * lowercase JSON key through the Gson SerializedName constants. Six of the nine fields hold a
 * V1beta1PredictorConfig, and three (pytorch, sklearn, xgboost) hold a V1beta1PredictorProtocols,
 * so the JSON under those keys must match different shapes. Each field can be set by a fluent
 * method that returns this or by a plain setter, and both write the same field. Nothing here
 * validates or defaults a value, so a framework that is never set stays null. equals, hashCode and
 * toString all cover the same nine fields.
 */
package com.lannetra.server.kubeflow.kserve;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class V1beta1PredictorsConfig {
        /**
         * The JSON key for lightgbm: the annotation below reads this constant, so changing it
         * renames the key for both writing and parsing.
         */
        public static final String SERIALIZED_NAME_LIGHTGBM = "lightgbm";
        @SerializedName(SERIALIZED_NAME_LIGHTGBM)
        private V1beta1PredictorConfig lightgbm;

    public static final String SERIALIZED_NAME_ONNX = "onnx";
        @SerializedName(SERIALIZED_NAME_ONNX)
        private V1beta1PredictorConfig onnx;

    public static final String SERIALIZED_NAME_PADDLE = "paddle";
        @SerializedName(SERIALIZED_NAME_PADDLE)
        private V1beta1PredictorConfig paddle;

    public static final String SERIALIZED_NAME_PMML = "pmml";
        @SerializedName(SERIALIZED_NAME_PMML)
        private V1beta1PredictorConfig pmml;

    /**
     * pytorch, sklearn and xgboost take V1beta1PredictorProtocols rather than
     * V1beta1PredictorConfig, so JSON under these three keys is parsed into that other type.
     */
    public static final String SERIALIZED_NAME_PYTORCH = "pytorch";
        @SerializedName(SERIALIZED_NAME_PYTORCH)
        private V1beta1PredictorProtocols pytorch;

    public static final String SERIALIZED_NAME_SKLEARN = "sklearn";
        @SerializedName(SERIALIZED_NAME_SKLEARN)
        private V1beta1PredictorProtocols sklearn;

    public static final String SERIALIZED_NAME_TENSORFLOW = "tensorflow";
        @SerializedName(SERIALIZED_NAME_TENSORFLOW)
        private V1beta1PredictorConfig tensorflow;

    public static final String SERIALIZED_NAME_TRITON = "triton";
        @SerializedName(SERIALIZED_NAME_TRITON)
        private V1beta1PredictorConfig triton;

    public static final String SERIALIZED_NAME_XGBOOST = "xgboost";
        @SerializedName(SERIALIZED_NAME_XGBOOST)
        private V1beta1PredictorProtocols xgboost;


    /**
     * The fluent form of setLightgbm assigns the field and returns this, so calls chain, as in new
     * V1beta1PredictorsConfig().lightgbm(a).onnx(b). Passing null sets the field back to null, and
     * the other fluent methods below work the same way.
     */
    public V1beta1PredictorsConfig lightgbm(V1beta1PredictorConfig lightgbm) {
    
        this.lightgbm = lightgbm;
        return this;
    }

    /**
     * Get lightgbm
     * @return lightgbm
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getLightgbm() {
        return lightgbm;
    }

    public void setLightgbm(V1beta1PredictorConfig lightgbm) {
        this.lightgbm = lightgbm;
    }

    public V1beta1PredictorsConfig onnx(V1beta1PredictorConfig onnx) {
    
        this.onnx = onnx;
        return this;
    }

    /**
     * Get onnx
     * @return onnx
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getOnnx() {
        return onnx;
    }

    public void setOnnx(V1beta1PredictorConfig onnx) {
        this.onnx = onnx;
    }

    public V1beta1PredictorsConfig paddle(V1beta1PredictorConfig paddle) {
    
        this.paddle = paddle;
        return this;
    }

    /**
     * Get paddle
     * @return paddle
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getPaddle() {
        return paddle;
    }

    public void setPaddle(V1beta1PredictorConfig paddle) {
        this.paddle = paddle;
    }

    public V1beta1PredictorsConfig pmml(V1beta1PredictorConfig pmml) {
    
        this.pmml = pmml;
        return this;
    }

    /**
     * Get pmml
     * @return pmml
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getPmml() {
        return pmml;
    }

    public void setPmml(V1beta1PredictorConfig pmml) {
        this.pmml = pmml;
    }

    public V1beta1PredictorsConfig pytorch(V1beta1PredictorProtocols pytorch) {
    
        this.pytorch = pytorch;
        return this;
    }

    /**
     * Get pytorch
     * @return pytorch
    **/
    @ApiModelProperty("")
    public V1beta1PredictorProtocols getPytorch() {
        return pytorch;
    }

    public void setPytorch(V1beta1PredictorProtocols pytorch) {
        this.pytorch = pytorch;
    }

    public V1beta1PredictorsConfig sklearn(V1beta1PredictorProtocols sklearn) {
    
        this.sklearn = sklearn;
        return this;
    }

    /**
     * Get sklearn
     * @return sklearn
    **/
    @ApiModelProperty("")
    public V1beta1PredictorProtocols getSklearn() {
        return sklearn;
    }

    public void setSklearn(V1beta1PredictorProtocols sklearn) {
        this.sklearn = sklearn;
    }

    public V1beta1PredictorsConfig tensorflow(V1beta1PredictorConfig tensorflow) {
    
        this.tensorflow = tensorflow;
        return this;
    }

    /**
     * Get tensorflow
     * @return tensorflow
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getTensorflow() {
        return tensorflow;
    }

    public void setTensorflow(V1beta1PredictorConfig tensorflow) {
        this.tensorflow = tensorflow;
    }

    public V1beta1PredictorsConfig triton(V1beta1PredictorConfig triton) {
    
        this.triton = triton;
        return this;
    }

    /**
     * Get triton
     * @return triton
    **/
    @ApiModelProperty("")
    public V1beta1PredictorConfig getTriton() {
        return triton;
    }

    public void setTriton(V1beta1PredictorConfig triton) {
        this.triton = triton;
    }

    public V1beta1PredictorsConfig xgboost(V1beta1PredictorProtocols xgboost) {
    
        this.xgboost = xgboost;
        return this;
    }

    /**
     * Get xgboost
     * @return xgboost
    **/
    @ApiModelProperty("")
    public V1beta1PredictorProtocols getXgboost() {
        return xgboost;
    }

    public void setXgboost(V1beta1PredictorProtocols xgboost) {
        this.xgboost = xgboost;
    }


    /**
     * Two configs are equal only when they are exactly the same class and all nine fields match
     * under Objects.equals. Because getClass is compared, a subclass instance never equals a base
     * instance. Objects.equals treats two nulls as equal, and nested fields compare by their own
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        V1beta1PredictorsConfig v1beta1PredictorsConfig = (V1beta1PredictorsConfig) o;
        return Objects.equals(this.lightgbm, v1beta1PredictorsConfig.lightgbm) &&
            Objects.equals(this.onnx, v1beta1PredictorsConfig.onnx) &&
            Objects.equals(this.paddle, v1beta1PredictorsConfig.paddle) &&
            Objects.equals(this.pmml, v1beta1PredictorsConfig.pmml) &&
            Objects.equals(this.pytorch, v1beta1PredictorsConfig.pytorch) &&
            Objects.equals(this.sklearn, v1beta1PredictorsConfig.sklearn) &&
            Objects.equals(this.tensorflow, v1beta1PredictorsConfig.tensorflow) &&
            Objects.equals(this.triton, v1beta1PredictorsConfig.triton) &&
            Objects.equals(this.xgboost, v1beta1PredictorsConfig.xgboost);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal configs get equal hash codes.
        // Objects.hash accepts null fields.
        return Objects.hash(lightgbm, onnx, paddle, pmml, pytorch, sklearn, tensorflow, triton, xgboost);
    }


    /**
     * Prints one line per field, in declaration order, inside a "class V1beta1PredictorsConfig {"
     * block. Nested values pass through toIndentedString so that their own multi-line output stays
     * indented under the field name.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class V1beta1PredictorsConfig {\n");
            sb.append("    lightgbm: ").append(toIndentedString(lightgbm)).append("\n");
            sb.append("    onnx: ").append(toIndentedString(onnx)).append("\n");
            sb.append("    paddle: ").append(toIndentedString(paddle)).append("\n");
            sb.append("    pmml: ").append(toIndentedString(pmml)).append("\n");
            sb.append("    pytorch: ").append(toIndentedString(pytorch)).append("\n");
            sb.append("    sklearn: ").append(toIndentedString(sklearn)).append("\n");
            sb.append("    tensorflow: ").append(toIndentedString(tensorflow)).append("\n");
            sb.append("    triton: ").append(toIndentedString(triton)).append("\n");
            sb.append("    xgboost: ").append(toIndentedString(xgboost)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the text null instead of failing on a toString call.
        if (o == null) {
            return "null";
        }
        // Four spaces are added after every newline in the nested text, so nested output "a\nb"
        // becomes "a\n    b" and its later lines sit at the same depth as the field lines.
        return o.toString().replace("\n", "\n    ");
    }

}
