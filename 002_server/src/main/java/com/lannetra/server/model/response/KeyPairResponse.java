/*
 * Returns a key pair's private key and fingerprint as two strings added to ResultResponse's
 * fields, with Lombok-generated accessors.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

@ApiModel(value = "部门列表返回参数")
@Getter
@Setter
public class KeyPairResponse extends ResultResponse {
    @ApiModelProperty(value = "密钥对的私钥。PEM 编码的 PKCS#8 格式的私钥部分。")
    private String privateKeyBody;

    @ApiModelProperty(value = "密钥对的指纹。根据 RFC4716 定义的公钥指纹格式，采用 MD5 信息摘要算法")
    private String KeyPairFingerPrint;
}
