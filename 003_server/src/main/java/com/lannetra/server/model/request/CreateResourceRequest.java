/*
 * Carries the parameters for creating a development environment: image repository and tag, billing
 * package, mounted storages, an optional CephRequest for block storage, open ports, a renewal
 * flag, a node count and settings for extra tools. It can be filled through the setters or through
 * builder(), whose build() passes every collected value to the package-private all-arguments
 * constructor. The builder differs from the setters in one place: if replicas() was never called,
 * build() supplies 1 instead of leaving replicas null. Fields marked @NotNull are checked only
 * when a Bean Validation validator is run on the object, and nothing in this class checks them.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.beans.ConstructorProperties;
import java.util.Map;

import javax.validation.constraints.NotNull;

/**
 * 新建开发环境请求参数
 */
@ApiModel("新建开发环境请求参数")
public class CreateResourceRequest {
    /**
     * 资源名称
     */
    @ApiModelProperty(value = "资源环境名称", required = true)
    @NotNull
    private String name;

    /**
     * 登录密码
     */
    @ApiModelProperty(value = "登录环境密码")
    private String password;

    /**
     * 镜像仓库
     */
    @ApiModelProperty(value = "镜像仓库", required = true)
    @NotNull
    private String repository;

    /**
     * 镜像版本
     */
    @ApiModelProperty(value = "镜像版本", required = true)
    @NotNull
    private String tag;


    /**
     * 套餐类型
     */
    @ApiModelProperty(value = "套餐类型 0：包年；1：包月 2按量 包周3", required = true)
    @NotNull
    private Integer packageType;


    /**
     * 套餐时长
     */
    @ApiModelProperty(value = "包年包月时长")
    private String packageDuration;


    /**
     * 套餐id
     */
    @ApiModelProperty(value = "套餐id",required = true)
    @NotNull
    private Long packageId;

    /**
     * 挂载存储
     */
    @ApiModelProperty(value = "挂载存储 key:存储id value:挂载路径;带baseDir挂载根目录")
    private Map<Long,String> storages;

    /**
     * 块存储
     */
    @ApiModelProperty(value = "块存储")
    private CephRequest cephStorage;

    /**
     * 开放端口
     */
    @ApiModelProperty(value = "开放端口 key:端口名称(英文小写字母开头) value:端口号")
    private Map<String,Integer> ports;


    /**
     * 是否自动续费
     */
    @ApiModelProperty(value = "是否自动续费 0：否；1：是")
    @NotNull
    private Integer renewal;

    /**
     * 分布式节点数
     */
    @ApiModelProperty("分布式节点数")
    private Integer replicas;

    /**
     * matlab license
     */
    @ApiModelProperty("matlab license")
    private String license;

    /**
     * tensorboard logDir
     */
    @ApiModelProperty("tensorboard logDir")
    private String logDir;


    /**
     * 密钥对
     */
    @ApiModelProperty(value = "密钥对")
    private Long keypairId;

    /**
     * 构建时未指定节点数时的默认值
     */
    private static Integer $default$replicas() {
        // The default is a single node. build() calls this only when replicas() was never called
        // on the builder, so a request built without a node count still asks for one replica.
        return 1;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Per the Swagger note, billing type codes are 0 for yearly, 1 for monthly, 2 for
     * pay-as-you-go and 3 for weekly. The value is stored as given, with no range check.
     */
    public Integer getPackageType() {
        return packageType;
    }

    public String getPackageDuration() {
        return packageDuration;
    }

    public Long getPackageId() {
        return packageId;
    }

    /**
     * Returns the map itself, so a caller that changes it changes this request's storages. Per the
     * Swagger note, keys are storage ids and values are mount paths.
     */
    public Map<Long, String> getStorages() {
        return storages;
    }

    public CephRequest getCephStorage() {
        return cephStorage;
    }

    /**
     * Keys are port names and values are port numbers. The Swagger note asks that names start with
     * a lowercase English letter, but nothing here enforces that.
     */
    public Map<String, Integer> getPorts() {
        return ports;
    }

    public Integer getRenewal() {
        return renewal;
    }

    /**
     * This can be null, because the setter and the constructor store whatever they are given. Only
     * build() puts 1 in place of an unset value.
     */
    public Integer getReplicas() {
        return replicas;
    }

    public String getLicense() {
        return license;
    }

    public String getLogDir() {
        return logDir;
    }

    public Long getKeypairId() {
        return keypairId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPackageType(Integer packageType) {
        this.packageType = packageType;
    }

    public void setPackageDuration(String packageDuration) {
        this.packageDuration = packageDuration;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public void setStorages(Map<Long, String> storages) {
        this.storages = storages;
    }

    public void setCephStorage(CephRequest cephStorage) {
        this.cephStorage = cephStorage;
    }

    public void setPorts(Map<String, Integer> ports) {
        this.ports = ports;
    }

    public void setRenewal(Integer renewal) {
        this.renewal = renewal;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public void setKeypairId(Long keypairId) {
        this.keypairId = keypairId;
    }

    @ConstructorProperties({"name", "password", "repository", "tag", "packageType", "packageDuration", "packageId", "storages", "cephStorage", "ports", "renewal", "replicas", "license", "logDir", "keypairId"})
    CreateResourceRequest(String name, String password, String repository, String tag, Integer packageType, String packageDuration, Long packageId, Map<Long, String> storages, CephRequest cephStorage, Map<String, Integer> ports, Integer renewal, Integer replicas, String license, String logDir, Long keypairId) {
        // Every argument is assigned as given, nulls included. No defaulting happens here, so
        // replicas is null if the caller passes null.
        this.name = name;
        this.password = password;
        this.repository = repository;
        this.tag = tag;
        this.packageType = packageType;
        this.packageDuration = packageDuration;
        this.packageId = packageId;
        this.storages = storages;
        this.cephStorage = cephStorage;
        this.ports = ports;
        this.renewal = renewal;
        this.replicas = replicas;
        this.license = license;
        this.logDir = logDir;
        this.keypairId = keypairId;
    }

    /**
     * Starts a fresh builder whose fields are all null and whose replicas flag is false.
     */
    public static CreateResourceRequestBuilder builder() {
        return new CreateResourceRequestBuilder();
    }

    /**
     * Collects values one call at a time and keeps no link to the requests it builds, so one
     * builder can produce several requests. Maps passed in are shared by reference with every
     * request built from them.
     */
    public static class CreateResourceRequestBuilder {
        private String name;
        private String password;
        private String repository;
        private String tag;
        private Integer packageType;
        private String packageDuration;
        private Long packageId;
        private Map<Long, String> storages;
        private CephRequest cephStorage;
        private Map<String, Integer> ports;
        private Integer renewal;
        /**
         * Records whether replicas() was called at all, so an explicit replicas(null) is kept as
         * null instead of being replaced by the default.
         */
        private boolean replicas$set;
        private Integer replicas;
        private String license;
        private String logDir;
        private Long keypairId;

        /**
         * This constructor is package-private, so code outside this package gets a builder only
         * through CreateResourceRequest.builder().
         */
        CreateResourceRequestBuilder() {
        }

        /**
         * Each builder method stores its value and returns this builder, so calls chain. Calling
         * the same method twice keeps the last value.
         */
        public CreateResourceRequest.CreateResourceRequestBuilder name(String name) {
            this.name = name;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder password(String password) {
            this.password = password;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder repository(String repository) {
            this.repository = repository;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder packageType(Integer packageType) {
            this.packageType = packageType;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder packageDuration(String packageDuration) {
            this.packageDuration = packageDuration;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder packageId(Long packageId) {
            this.packageId = packageId;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder storages(Map<Long, String> storages) {
            this.storages = storages;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder cephStorage(CephRequest cephStorage) {
            this.cephStorage = cephStorage;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder ports(Map<String, Integer> ports) {
            this.ports = ports;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder renewal(Integer renewal) {
            this.renewal = renewal;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder replicas(Integer replicas) {
            this.replicas = replicas;
            // The flag is set even when the value is null, so that build() can tell an explicit
            // null apart from the method never being called.
            this.replicas$set = true;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder license(String license) {
            this.license = license;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder logDir(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public CreateResourceRequest.CreateResourceRequestBuilder keypairId(Long keypairId) {
            this.keypairId = keypairId;
            return this;
        }

        public CreateResourceRequest build() {
            // For example, builder().name("a").build() gives replicas 1 because the flag is false.
            // builder().replicas(4).build() gives 4, and builder().replicas(null).build() gives
            // null.
            return new CreateResourceRequest(name, password, repository, tag, packageType, packageDuration, packageId, storages, cephStorage, ports, renewal, replicas$set ? replicas : CreateResourceRequest.$default$replicas(), license, logDir, keypairId);
        }

        @Override
        public String toString() {
            // Prints the raw replicas field, which still shows null when replicas() was never
            // called, even though build() would use 1.
            return "CreateResourceRequest.CreateResourceRequestBuilder(name=" + this.name + ", password=" + this.password + ", repository=" + this.repository + ", tag=" + this.tag + ", packageType=" + this.packageType + ", packageDuration=" + this.packageDuration + ", packageId=" + this.packageId + ", storages=" + this.storages + ", cephStorage=" + this.cephStorage + ", ports=" + this.ports + ", renewal=" + this.renewal + ", replicas=" + this.replicas + ", license=" + this.license + ", logDir=" + this.logDir + ", keypairId=" + this.keypairId + ")";
        }
    }
}
