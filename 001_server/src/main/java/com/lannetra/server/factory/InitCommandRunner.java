/*
 * Seeds the database when the application starts and brings its schema up to the packaged version.
 * On first start, `initDomain` reads a JSON file of domains into the domain, config-key and
 * config-value tables. It then gives each new domain its default prices and system configs, and
 * stores a license-type setting once. Next, `run` starts the engine task and schedules a Quartz
 * job named "pay". Last, `checkUpdateSql` compares the stored "AI_VERSION" with the classpath
 * VERSION file and runs the update SQL scripts that fall between the two versions.
 */
package com.lannetra.server.factory;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DomainConfigKeyRepository;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigKey;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.scheduler.EngineTask;
import com.lannetra.server.service.QuartzService;
import com.lannetra.server.utils.LogUtil;

import io.kubernetes.client.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring runs this bean as a `CommandLineRunner` once the application context is up, so every
 * repository and service field is injected before `run` is called.
 */
@Component
public class InitCommandRunner implements CommandLineRunner {
  private static final Logger logger = Logger.getLogger(InitCommandRunner.class);
  @Autowired
  private SystemConfigRepository systemConfigRepository;
  @Autowired
  private DomainConfigValueRepository domainConfigValueRepository;
  @Autowired
  private DomainConfigKeyRepository domainConfigKeyRepository;
  @Autowired
  private DomainRepository domainRepository;
  @Autowired
  private PriceRepository priceRepository;
  @Autowired
  private OrganizationRepository organizationRepository;
  @Autowired
  private FactoryCollection factoryCollection;
  @Autowired
  private QuartzService quartzService;
  @Autowired
  private EngineTask engineTask;
  @Autowired
  private ApplicationContext applicationContext;
  /**
   * Path to a JSON array file. Each element needs a "name" and a "message" object, and may carry
   * "system_license_type", though only the first element's is read.
   */
  @Value("${domain.default.file.path}")
  private String domainFilePath;

  @Override
  public void run(String... args) throws Exception {

    logger.info("start init initDomain...");
    this.initDomain();
    engineTask.work();
    logger.info("end init initDomain...");
    // The Quartz expression fires at second 0 of every fifth minute.
    quartzService.createCronJob("pay", "pay", "0 0/5 * * * ? *");
    checkUpdateSql();
  }

  /**
   * `json` is filled only when seeding happens. The license-type block below reuses it, so on
   * later starts that block falls back to its default.
   */
  public void initDomain() throws Exception {
    String json = "";
    File filePath = new File(domainFilePath);
    BufferedReader br = null;
    FileInputStream fileInputStream = null;
    InputStreamReader in = null;
    // If the file is missing, nothing in this method runs, including creation of the license-type
    // row.
    if (filePath.exists()) {
      Long countDomain = domainRepository.count();
      Long countDomainKey = domainConfigKeyRepository.count();
      // Seeding happens only when both the domain table and the config-key table are empty, which
      // keeps a restart from creating duplicate domains. A null count is treated as zero.
      if ((countDomain == null || countDomain.intValue() == 0)
          && (countDomainKey == null || countDomainKey.intValue() == 0)) {
        try {
          String temp;
          fileInputStream = new FileInputStream(domainFilePath);
          in = new InputStreamReader(fileInputStream, "utf-8");
          br = new BufferedReader(in);
          while ((temp = br.readLine()) != null) {
            // Lines are joined without separators. JSON only uses line breaks as whitespace
            // between tokens, so the parse is unaffected.
            json += temp;
          }
        } catch (Exception e) {
          // A read error is only logged, and parsing continues on whatever text was read.
          logger.error(e.getMessage(), e);
        } finally {
          if (br != null) {
            br.close();
          }
          if (in != null) {
            in.close();
          }
          if (fileInputStream != null) {
            fileInputStream.close();
          }
        }
        List<Domain> newDomainList = new ArrayList<>();
        JSONArray domainList = JSONArray.parseArray(json);
        for (Object obj : domainList) {
          JSONObject domain = JSONObject.fromObject(obj);
          String name = domain.getString("name");
          Domain d = new Domain();
          d.setType(0);
          // The GUID is a random UUID with its hyphens removed, which leaves 32 hex characters.
          d.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
          d.setDeleted(0);
          d.setStatus(1);
          d.setName(name);
          d.setUpdatedAt(new Date());
          d.setCreatedAt(new Date());
          // `saveAndFlush` gives the domain its id at once. Its config values reference it just
          // below, and the loop after this one passes that id to `initDomainFactory`.
          domainRepository.saveAndFlush(d);
          newDomainList.add(d);
          JSONObject domainMessage = domain.getJSONObject("message");
          // Every key under "message" gets a new `DomainConfigKey` row of its own. If two domains
          // both carry "k8s.server.url", two key rows with that name are stored, one per domain.
          for (Object key : domainMessage.keySet()) {
            DomainConfigKey configKey = this.newDomainConfigKey(key + "");
            configKey = domainConfigKeyRepository.saveAndFlush(configKey);
            DomainConfigValue configValue = new DomainConfigValue();
            configValue.setKey(configKey);
            // The value is stored as a string, whatever its JSON type.
            configValue.setValue(domainMessage.getString(key + ""));
            configValue.setCreatedAt(new Date());
            configValue.setDeleted(0);
            configValue.setDomain(d);
            configValue.setUpdatedAt(new Date());
            domainConfigValueRepository.saveAndFlush(configValue);
          }
        }
        // Factories and default prices are set up only after every domain and all of its config
        // values have been saved.
        for (Domain domain : newDomainList) {
          logger.info("domain.id = " + domain.getId());
          factoryCollection.initDomainFactory(domain.getId());
          this.initPriceSystemconfig(domain);
        }

      }

      // This check runs on every start while the domain file exists, but the row is created only
      // once. After that, the lookup finds it and the block is skipped.
      SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
      if (system_license_type == null) {
        String system_license_type_value = "";
        try {
          JSONArray domainList = JSONArray.parseArray(json);
          // Only the first array element supplies the license type. If `json` is still empty, or
          // the element lacks the key, the lookup fails and the catch stores "0".
          JSONObject domain = JSONObject.fromObject(domainList.getJSONObject(0));
          system_license_type_value = domain.getString("system_license_type");
        } catch (Exception e) {
          logger.info("************ system_license_type not found, use default value *************");
          system_license_type_value = "0";
        }

        system_license_type = new SystemConfig();
        system_license_type.setConfigName("SYSTEM_LICENSE_TYPE");
        system_license_type.setConfigValue(system_license_type_value);
        system_license_type.setCreatedAt(new Date());
        system_license_type.setEncrypt(0);
        system_license_type.setRemark("系统是基础版还是完整版，0:专业版 1:标准版");
        systemConfigRepository.save(system_license_type);
      }
    }
  }

  /**
   * Returns an unsaved key entity; the caller persists it. Known key names get a fixed
   * description, and any other name is used as its own description.
   */
  public DomainConfigKey newDomainConfigKey(String key) {
    DomainConfigKey configKey = new DomainConfigKey();
    configKey.setName(key);
    configKey.setDeleted(0);
    configKey.setCreatedAt(new Date());
    configKey.setUpdatedAt(new Date());
    configKey.setCreator("system");
    configKey.setUpdater("system");
    switch (key) {
      case "k8s.server.url":
        configKey.setDescription("k8s server url");
        break;
      case "k8s.server.cad":
        configKey.setDescription("k8s CertificateAuthorityData");
        break;
      case "k8s.server.ccd":
        configKey.setDescription("k8s client-certificate-data");
        break;
      case "k8s.server.ckd":
        configKey.setDescription("k8s client-key-data");
        break;
      case "harbor.server.domain":
        configKey.setDescription("harbor server domain");
        break;
      case "harbor.server.url":
        configKey.setDescription("harbor server internal url");
        break;
      case "harbor.server.domain.external":
        configKey.setDescription("harbor server external url");
        break;
      case "harbor.server.username":
        configKey.setDescription("harbor server username");
        break;
      case "harbor.server.password":
        configKey.setDescription("harbor server password");
        break;
      case "harbor.server.credential":
        configKey.setDescription("harbor docker credential");
        break;
      case "minio.server.url":
        configKey.setDescription("minio server url");
        break;
      case "minio.server.accesskey":
        configKey.setDescription("minio server accesskey");
        break;
      case "minio.server.secretkey":
        configKey.setDescription("minio server secretkey");
        break;
      case "ai.service.address":
        configKey.setDescription("k8s master ip or domain");
        break;
      case "ansible.ip":
        configKey.setDescription("ansible.ip");
        break;
      case "ansible.username":
        configKey.setDescription("ansible.username");
        break;
      case "ansible.password":
        configKey.setDescription("ansible.password");
        break;
      case "ansible.port":
        configKey.setDescription("ansible.port");
        break;
      case "ai.app.k8s.addr":
        configKey.setDescription("ai app backend connect to k8s");
        break;
      case "k8s.service.inet.tunl0":
        configKey.setDescription("k8s service export node network tunl0 inet");
        break;
      default:
        configKey.setDescription(key);
        break;
    }
    return configKey;
  }

  /**
   * Safe to call again for the same domain: each price row and config row is created only when a
   * lookup finds none. An exception is logged and swallowed, so one domain's failure does not stop
   * the loop in `initDomain`. Any item after the failing step is left uncreated until a later
   * call.
   */
  public void initPriceSystemconfig(Domain d) {
    try {
      // The price types are 2 for CPU, 3 for memory and 4 for disk, as their charge items show.
      // Each is created with price 0 for a quantity of 1.
      Price cpu_price = priceRepository.findTopByTypeAndDomain(2, d);
      if (null == cpu_price) {
        cpu_price = new Price();
        cpu_price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        cpu_price.setChargeItem("CPU");
        cpu_price.setPriceUnit("元");
        cpu_price.setQuantity(1);
        cpu_price.setQuantityUnit("核");
        cpu_price.setUnit(2);
        cpu_price.setType(2);
        cpu_price.setPrice(0d);
        cpu_price.setCreatedAt(new Date());
        cpu_price.setUpdatedAt(new Date());
        cpu_price.setDeleted(0);
        cpu_price.setDomain(d);
        priceRepository.save(cpu_price);
      }

      Price memory_price = priceRepository.findTopByTypeAndDomain(3, d);
      if (null == memory_price) {
        memory_price = new Price();
        memory_price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        memory_price.setChargeItem("内存");
        memory_price.setPriceUnit("元");
        memory_price.setQuantity(1);
        memory_price.setQuantityUnit("GB");
        memory_price.setUnit(2);
        memory_price.setPrice(0d);
        memory_price.setType(3);
        memory_price.setCreatedAt(new Date());
        memory_price.setUpdatedAt(new Date());
        memory_price.setDeleted(0);
        memory_price.setDomain(d);
        priceRepository.save(memory_price);
      }

      Price storage_price = priceRepository.findTopByTypeAndDomain(4, d);
      if (null == storage_price) {
        storage_price = new Price();
        storage_price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        storage_price.setChargeItem("磁盘");
        storage_price.setPriceUnit("元");
        storage_price.setQuantity(1);
        storage_price.setQuantityUnit("GB");
        storage_price.setUnit(2);
        storage_price.setPrice(0d);
        storage_price.setType(4);
        storage_price.setCreatedAt(new Date());
        storage_price.setUpdatedAt(new Date());
        storage_price.setDeleted(0);
        storage_price.setDomain(d);
        priceRepository.save(storage_price);
      }
      // Config names carry the domain id as a suffix, so domain 7 gets "STORAGE_TYPE_CONFIG_7".
      // All five lookups happen before any save.
      SystemConfig stc = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_" + d.getId());
      SystemConfig r_config = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + d.getId());
      SystemConfig n_config = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + d.getId());
      SystemConfig j_config = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_JOB_" + d.getId());
      SystemConfig ra_config = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + d.getId());
      if (null == stc) {
        SystemConfig tsconfig = new SystemConfig();
        tsconfig.setConfigName("STORAGE_TYPE_CONFIG_" + d.getId());
        Map<String, String> s_map = new HashMap<>();
        s_map.put("CEPH", "0");
        s_map.put("GFS", "1");
        // The map is stored as a JSON object string holding the two keys "CEPH"→"0" and "GFS"→"1".
        // Key order follows the HashMap and is not fixed. Going by the remark, file storage starts
        // selected and block storage does not.
        tsconfig.setConfigValue(com.alibaba.fastjson.JSONObject.toJSONString(s_map));
        tsconfig.setCreatedAt(new Date());
        tsconfig.setRemark("GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选");
        tsconfig.setEncrypt(0);
        systemConfigRepository.save(tsconfig);
      }
      if (null == r_config) {
        SystemConfig tsconfig = new SystemConfig();
        tsconfig.setConfigName("RESOURCE_CONFIG_" + d.getId());
        Map<String, String> s_map = new HashMap<>();
        s_map.put("w_1", "1");//1周
        s_map.put("w_2", "2");//2周
        s_map.put("w_3", "3");//3周
        s_map.put("m_1", "1");//1月
        s_map.put("m_2", "2");//2月
        s_map.put("m_3", "3");//3月
        s_map.put("m_4", "4");//4月
        s_map.put("m_5", "5");//5月
        s_map.put("m_6", "6");//6月
        s_map.put("y_1", "1");//1年
        s_map.put("y_2", "2");//2年
        s_map.put("y_3", "3");//3年
        // Each value is the count that goes with its unit prefix: w for weeks, m for months, y for
        // years.
        tsconfig.setConfigValue(com.alibaba.fastjson.JSONObject.toJSONString(s_map));
        tsconfig.setCreatedAt(new Date());
        tsconfig.setRemark("包年包月配置");
        tsconfig.setEncrypt(0);
        systemConfigRepository.save(tsconfig);
      }
      if (null == n_config) {
        SystemConfig tsconfig = new SystemConfig();
        tsconfig.setConfigName("NUMBER_OF_NODES_" + d.getId());
        Map<String, String> s_map = new HashMap<>();
        s_map.put("node_1", "1");//节点1
        s_map.put("node_2", "2");//节点2
        s_map.put("node_3", "3");//节点3
        s_map.put("node_4", "4");//节点4
        s_map.put("node_5", "5");//节点5
        s_map.put("node_6", "6");//节点6
        s_map.put("node_7", "7");//节点7
        s_map.put("node_8", "8");//节点8
        tsconfig.setConfigValue(com.alibaba.fastjson.JSONObject.toJSONString(s_map));
        tsconfig.setCreatedAt(new Date());
        tsconfig.setRemark("用于开发环境和模型训练分布式训练节点数选择");
        tsconfig.setEncrypt(0);
        systemConfigRepository.save(tsconfig);
      }
      if (null == j_config) {
        SystemConfig tsconfig = new SystemConfig();
        tsconfig.setConfigName("NUMBER_OF_NODES_JOB_" + d.getId());
        Map<String, String> s_map = new HashMap<>();
        s_map.put("node_1", "1");//节点1
        s_map.put("node_2", "2");//节点2
        s_map.put("node_3", "3");//节点3
        s_map.put("node_4", "4");//节点4
        s_map.put("node_5", "5");//节点5
        s_map.put("node_6", "6");//节点6
        s_map.put("node_7", "7");//节点7
        s_map.put("node_8", "8");//节点8
        tsconfig.setConfigValue(com.alibaba.fastjson.JSONObject.toJSONString(s_map));
        tsconfig.setCreatedAt(new Date());
        tsconfig.setRemark("用于模型训练节点数选择");
        tsconfig.setEncrypt(0);
        systemConfigRepository.save(tsconfig);
      }
      if (null == ra_config) {
        SystemConfig tsconfig = new SystemConfig();
        tsconfig.setConfigName("RESOURCE_AUDIT_" + d.getId());
        // Resource audit starts disabled, stored as the string "false" rather than a JSON value.
        tsconfig.setConfigValue("false");
        tsconfig.setCreatedAt(new Date());
        tsconfig.setRemark("资源审核(true开启，false不开启)");
        tsconfig.setEncrypt(0);
        systemConfigRepository.save(tsconfig);
      }

    } catch (Exception e) {
      LogUtil.exception(logger, e);
    }

  }

  // 检查应用启动是否需要更新sql
  public void checkUpdateSql() throws IOException {
    // Null on a first install, or on any database that has never recorded a version.
    SystemConfig aiVersion = systemConfigRepository.findByConfigName("AI_VERSION");

    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    BufferedReader bufferedReader = null;
    String version = "";
    try {
      // 获取classpath的Resource
      ClassPathResource classPathResource = new ClassPathResource("VERSION");
      // 读取文件
      inputStream = classPathResource.getInputStream();
      inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);
      // If the VERSION resource cannot be read, `version` stays empty and the error is only
      // logged.
      version = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (inputStreamReader != null) {
        try {
          inputStreamReader.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
    }

    String versionOld = "";
    String versionNew = "";
    // 不存在或者版本号为空
    if (aiVersion == null || Strings.isNullOrEmpty(aiVersion.getConfigValue())) {
      // 判断org是否存在
      long countOrg = organizationRepository.count();
      // No stored version but existing organizations means a database older than version tracking,
      // so it is treated as being at 3.3.1. On a fresh database `versionOld` stays empty, no
      // scripts run, and only the current version is recorded.
      if (countOrg > 0) {
        versionOld = "3.3.1";
        // `replaceAll` removes every "v", so "v3.5.0" becomes "3.5.0".
        versionNew = version.replaceAll("v", "");
      }
      // A row that exists with an empty value is reused, not duplicated.
      if (aiVersion == null) {
        aiVersion = new SystemConfig();
      }
      aiVersion.setConfigValue(version);
      aiVersion.setConfigName("AI_VERSION");
      aiVersion.setRemark("当前ai版本");
    } else if (!aiVersion.getConfigValue().equals(version)) {
      versionOld = aiVersion.getConfigValue().replaceAll("v", "");
      versionNew = version.replaceAll("v", "");
      aiVersion.setConfigValue(version);

    }
    if (!StringUtils.isEmpty(versionOld) && !StringUtils.isEmpty(versionNew)) {
      // Every script file must contain "-- v" before the first "-v". The text between them is its
      // version: a header "-- v3.4.0-v3.5.0" yields "3.4.0". Without those markers, `substring`
      // throws and startup fails. Two files with the same version share one map key, so only the
      // one read last is kept.
      Resource[] resources = applicationContext.getResources("classpath:sql/update/*.sql");
      Map<String, String> sqlMap = new HashMap<>();
      for (Resource resource : resources) {
        String sql = this.readSql(resource);
        String sqlFileVersion = sql.substring(sql.indexOf("-- v") + 4, sql.indexOf("-v"));
        sqlMap.put(sqlFileVersion, sql);
      }

      // Scripts run on the bean named "primaryDataSource", which must be a Druid pool for this
      // cast to succeed.
      DruidDataSource dataSource = (DruidDataSource) applicationContext.getBean("primaryDataSource");
      JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
      // Keys are sorted by version, so eligible scripts run from the oldest version to the newest.
      List<String> sortedKeys = new ArrayList<>(sqlMap.keySet());
      sortedKeys.sort(this::compareVersion);
      for (String key : sortedKeys) {
        int compareOle = this.compareVersion(versionOld, key);
        int compareNew = this.compareVersion(versionNew, key);
        // 执行版本号不低于旧版本且低于新版本的sql
        if ((compareOle == 0 || compareOle == -1) && compareNew == 1) {
          logger.info("sqlFileVersion = " + key);
          // Each script file is passed to `update` as a single statement string.
          jdbcTemplate.update(sqlMap.get(key));
        }
      }
    }
    // The new version is saved only after every script has run. If a script fails, the next start
    // sees differing versions and runs the upgrade again.
    systemConfigRepository.save(aiVersion);
  }

  /**
   * Reads the whole resource with the platform default charset and joins its lines with the system
   * line separator. On a read error it prints the stack trace and returns an empty string, which
   * then makes the caller's `substring` throw.
   */
  public String readSql(Resource resource) {
    InputStream inputStream = null;
    InputStreamReader inputStreamReader = null;
    BufferedReader bufferedReader = null;
    String sql = "";
    try {
      inputStream = resource.getInputStream();
      inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);
      sql = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (inputStreamReader != null) {
        try {
          inputStreamReader.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        }
      }
    }
    return sql;
  }

  /**
   * Returns -1, 0 or 1. Versions split on "." or "_", and each part is compared as a long, so
   * "3.10.0" is above "3.9.2". A non-numeric part throws `NumberFormatException`.
   */
  public int compareVersion(String v1, String v2) {
    if (v1.equals(v2)) {
      return 0;
    }
    String[] version1Array = v1.split("[._]");
    String[] version2Array = v2.split("[._]");
    int index = 0;
    // 获取最小长度值
    int minLen = Math.min(version1Array.length, version2Array.length);
    long diff = 0;

    // 循环判断每位的大小
    while (index < minLen
        && (diff = Long.parseLong(version1Array[index])
        - Long.parseLong(version2Array[index])) == 0) {
      index++;
    }
    if (diff == 0) {
      // 如果位数不一致，比较多余位数
      for (int i = index; i < version1Array.length; i++) {
        if (Long.parseLong(version1Array[i]) > 0) {
          return 1;
        }
      }

      for (int i = index; i < version2Array.length; i++) {
        if (Long.parseLong(version2Array[i]) > 0) {
          return -1;
        }
      }
      return 0;
    } else {
      // The sign of the first differing part decides: comparing "3.2.9" with "3.4.0" gives diff -2
      // at index 1, so the result is -1.
      return diff > 0 ? 1 : -1;
    }
  }
}
