/*
 * Serves REST endpoints that read and replace the system license kept in the SYSTEM_LICENSE config
 * row. There is a permission-checked form under BASE_PATH and an unannotated form under the /oapi
 * prefix, plus an endpoint that queues an email carrying the host serial number. License text is
 * decoded by SerialUtils.decodeLicense into an array of type, expiry date-time, allowed engine
 * count and allowed GPU count. Reads combine this with live node and GPU counts from every active
 * domain and with the classpath VERSION text. Writes check the decoded expiry against the current
 * Asia/Shanghai time and the allowances against registered engines and GPUs before saving.
 * Failures are reported through response codes (1 for errors, 3 for rejected input) except in the
 * open edit, which rethrows.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.EamilSendRequest;
import com.lannetra.server.model.request.EditLicenseReqqest;
import com.lannetra.server.model.response.GetLicenseResponse;
import com.lannetra.server.model.response.OpenGetLicenseResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.PortalConfigResponse;
import com.lannetra.server.service.NoticeService;
import com.lannetra.server.utils.JsonUtil;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.openapi.models.V1NodeList;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * license设置
 */
@RestController
public class LicenseController {
	/**
	 * Shared by the permission-checked mappings and by the open mappings, which prepend "/oapi".
	 */
	public static final String BASE_PATH = "/v1.1/mgr/license";
	/**
	 * Prometheus instant-query path; callers append the PromQL expression as is.
	 */
	private static final String PROM_PQL_QUERY = "/api/v1/query?query=";

	@Autowired
	private SystemConfigRepository systemConfigRepository;
	@Autowired
	private PortalConfigRepository portalConfigRepository;
	@Autowired
	private K8sEngineRepository k8sEngineRepository;
	@Autowired
	private DomainRepository domainRepository;
	@Autowired
	private NoticeService noticeService;
	@Autowired
	private MessageUtil messageUtil;
	private static final Logger logger = Logger.getLogger(LicenseController.class);

	/**
	 * 获取license
	 *
	 * @return {@link GetLicenseResponse}
	 */
	@RequiresPermissions(value = {"user:selectlicense", "user:selecthomepage"}, logical = Logical.OR)
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "获取license信息", notes = "v3.5新增返回是否不足一个月")
	public GetLicenseResponse getlicense(HttpServletRequest request) {
		GetLicenseResponse res = new GetLicenseResponse();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			// A missing row or an undecodable license is swallowed here and leaves info null, so
			// the later info[0] throws and the outer catch answers with code 1.
			SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
			String[] info = null;
			try {
				info = SerialUtils.decodeLicense(system_license.getConfigValue());
			} catch (Exception e) {

			}
			try {
				// If the serial cannot be read, the field is simply left unset.
				res.setHostSerialNumber(SerialUtils.getKey());
			} catch (Exception e) {
			}

			res.setType(info[0]);
			res.setLicenseAllowEngineCount(info[2]);
			res.setLicenseAllowGpuCount(info[3]);
			// Only domains with deleted 0 and status 1 contribute to the node and GPU totals.
			List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
			Integer allSystemNodeCount = 0;
			Integer allSystemGpuCount = 0;
			for(Domain domain:domains) {
				// Each domain has its own client, looked up by domain id.
				K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
				V1NodeList nodes = null;
				try {
					// All ten optional listNode arguments are null, so nothing is filtered. A
					// failed call leaves nodes null, which adds no nodes, but the GPU query below
					// still runs for that domain.
					nodes = k8sFactory.coreV1Api.listNode(
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null,
							null);
				} catch (Exception e) {
				}
				if(nodes != null) {
					allSystemNodeCount = allSystemNodeCount + nodes.getItems().size();
				}
				// 统计gpu数量
				String parm = "count(DCGM_FI_DEV_GPU_TEMP)";
				// The count of DCGM GPU-temperature series is used as the GPU count. An empty
				// result counts as 0; for example, domains returning "4" and "" give 4. A
				// non-integer string makes Integer.valueOf throw and fails the whole request with
				// code 1.
				String allocatable_gpu = k8sFactory.parsePromResultReturnString(PROM_PQL_QUERY + parm);
				allSystemGpuCount = allSystemGpuCount + Integer.valueOf(StringUtils.isEmpty(allocatable_gpu) ? "0" : allocatable_gpu);
			}
			res.setSystemEngineCount(allSystemNodeCount + "");
			res.setSystemGpuCount(allSystemGpuCount + "");

			// The VERSION resource is read whole, with its lines joined by the platform line
			// separator.
			ClassPathResource classPathResource = new ClassPathResource("VERSION");
			inputStream = classPathResource.getInputStream();
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			String version = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
			res.setVersion(version);
			res.setLicense(system_license.getConfigValue());

			// info[1] is parsed twice. LocalDateTime.parse needs an ISO date-time such as
			// 2030-01-01T00:00:00, while the yyyy-MM-dd SimpleDateFormat reads only the leading
			// date part.
			LocalDateTime expire = LocalDateTime.parse(info[1]);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date now = new Date();
			Date difference = sdf.parse(info[1]);
			// A past expiry counts as expired unless it starts with "2000". This branch sets no
			// code, isForever or isLastMouth, so they keep the response defaults.
			if(expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai"))) && !info[1].startsWith("2000")) {
				res.setDifference("0" + messageUtil.getMessage("msg.price.unit.day"));
			} else {
				// Dates starting with "2000" always land here. With a diff at or below 630720000
				// the result is a dated license with a duration text and its expiry time;
				// otherwise it is reported as forever.
				long diff = TimeUtil.daysBetween(now, difference);
				if (diff <= 630720000L && !info[1].startsWith("2000")) {
					res.setDifference(TimeUtil.durationYear(diff));
					res.setIsForever(false);
					res.setTime(info[1]);
				} else {
					res.setDifference(messageUtil.getMessage("msg.operationloginterceptor.2.0.forever"));
					res.setIsForever(true);
				}
				// The flag compares diff with 30*24*60*60, which is 2,592,000, and is set for
				// forever and dated licenses alike.
				if(diff < 30 * 24 * 60 * 60L) {
					res.setIsLastMouth(true);
				} else {
					res.setIsLastMouth(false);
				}
				res.setCode(0);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.license.get.error"));
		}finally {
			// Each wrapper is closed in its own guarded block, so one close failing does not skip
			// the others.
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

		return res;

	}

	/**
	 * 获取license
	 *
	 * @return {@link OpenGetLicenseResponse}
	 */
	@RequestMapping(value = "/oapi" + BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "获取license信息", notes = "")
	public OpenGetLicenseResponse getlicenseOpen(HttpServletRequest request) {
		OpenGetLicenseResponse res = new OpenGetLicenseResponse();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
			// Validity starts true and is only lowered. licenseError 0 means no license is stored;
			// 1 means it is undecodable or expired.
			res.setLicenseValid(true);
			if (system_license == null || StringUtils.isEmpty(system_license.getConfigValue())) {
				// 未输入授权码
				res.setLicenseError(0);
				res.setLicenseValid(false);
			}
			String[] info = null;
			try {
				// 授权码解密失败或者过期
				if (system_license != null && !StringUtils.isEmpty(system_license.getConfigValue())) {
					info = SerialUtils.decodeLicense(system_license.getConfigValue());
				}
			} catch (Exception e) {}
			// The decode and expiry checks run only when a license exists, so error 0 is never
			// overwritten with 1.
			if (res.getLicenseValid()) {
					if (info == null) {
					res.setLicenseError(1);
					res.setLicenseValid(false);
				}

				if (info != null) {
					LocalDateTime expire = LocalDateTime.parse(info[1]);
					// The same "2000" prefix exemption as in getlicense applies here.
					if (expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai"))) && !info[1].startsWith("2000")) {
						res.setLicenseError(1);
						res.setLicenseValid(false);
					}
				}
			}

			// Only an invalid license gets version, serial, type and branding. A valid one returns
			// code 0 with licenseValid true and nothing else.
			if (!res.getLicenseValid()) {
				ClassPathResource classPathResource = new ClassPathResource("VERSION");
				inputStream = classPathResource.getInputStream();
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				String version = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));

				res.setCode(0);
				res.setVersion(version);
				try {
					res.setHostSerialNumber(SerialUtils.getKey());
				} catch (Exception e) {
				}

				// The type comes from the stored SYSTEM_LICENSE_TYPE row, because the decoded
				// license may be absent. A missing row throws and yields code 1.
				SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
				res.setType(system_license_type.getConfigValue());

				// 门户首页导航logo（key:mgr_title）
				List<PortalConfig> list = portalConfigRepository.findByParentIdOrPortalKey(1L, "mgr_title");
				for (PortalConfig portalConfig : list) {
					if ((!StringUtils.isEmpty(portalConfig.getRemark()) && portalConfig.getRemark().contains("门户首页导航logo")) || (!StringUtils.isEmpty(portalConfig.getPortalKey()) && portalConfig.getPortalKey().contains("mgr_title"))) {
						PortalConfigResponse dto = new PortalConfigResponse();
						dto.setId(portalConfig.getId());
						dto.setCreatedAt(portalConfig.getCreatedAt());
						dto.setExpect(portalConfig.getExpect());
						dto.setKey(portalConfig.getPortalKey());
						try {
							// A logo value containing both "zh" and "en" is passed through as a
							// string; anything else is parsed as a JSON list. On failure, for
							// example a null logo, logoUrl stays unset but the entry is still
							// added.
							if (portalConfig.getLogoUrl().contains("zh") && portalConfig.getLogoUrl().contains("en")) {
								dto.setLogoUrl(portalConfig.getLogoUrl());
							} else {
								dto.setLogoUrl(JsonUtil.convertJsonToList(portalConfig.getLogoUrl()));
							}
						} catch (Exception e) {
						}
						dto.setName(portalConfig.getName());
						dto.setOrder(portalConfig.getOrders());
						dto.setRemark(portalConfig.getRemark());
						dto.setStatus(portalConfig.getStatus());
						dto.setUpdatedAt(portalConfig.getUpdatedAt());
						dto.setUrl(portalConfig.getUrl());
						res.getList().add(dto);
					}

				}

				// This returns from inside the try, and the finally block still closes the reader
				// chain.
				return res;
			}

			res.setCode(0);
		} catch (Exception e) {
			// Only the message is logged here, without the stack trace.
			logger.error(e.getMessage());
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.license.get.error"));
		}finally {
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


		return res;

	}

	/**
	 * 编辑license
	 *
	 * @param dto 请求参数
	 * @return {@link OperationResponse}
	 * @throws Exception 异常
	 */
	@RequiresPermissions(value = {"user:editlicense"})
	@RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "编辑license", notes = "")
	public OperationResponse editlicense(@RequestBody EditLicenseReqqest dto, HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		// The code defaults to 1, so only the full success path reports 0.
		res.setCode(1);
		// These audit attributes are set before validation, so they are present even when the
		// request is rejected.
		request.setAttribute("menu", "user:editlicense");
		try {
			SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
			// This snapshot of the row before the change feeds the before/after details. If the
			// row is missing, copyProperties throws and the reply is code 1.
			SystemConfig configOld = new SystemConfig();
			BeanUtils.copyProperties(system_license, configOld);
			request.setAttribute("content","msg.operationloginterceptor.2.0.edit.license");
			if (StringUtils.isEmpty(dto.getLicense())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.empty"));
				return res;
			}
			String[] info = null;
			try {
				info = SerialUtils.decodeLicense(dto.getLicense());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			// This endpoint requires exactly four decoded fields, unlike the open edit.
			if (info == null || info.length != 4) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.error"));
				return res;
			}
			LocalDateTime expire = LocalDateTime.parse(info[1]);
			// There is no "2000" exemption here, so a "2000"-prefixed past date is rejected as
			// overdue.
			if (expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai")))) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.overdue"));
				return res;
			}
			// The license must cover current usage. For example, allowing 5 engines while 6 are
			// registered is rejected; a null GPU sum counts as 0.
			Integer countEng = k8sEngineRepository.countAllDomain();
			Integer countGpu = k8sEngineRepository.sumGpuByAllDomain();
			countGpu = countGpu == null ? 0 : countGpu;
			if(Integer.valueOf(info[2]) < countEng || Integer.valueOf(info[3]) < countGpu) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.error"));
				return res;
			}

			// The license row is saved first, then the type row is updated to the decoded type.
			system_license.setConfigValue(dto.getLicense());
			system_license.setUpdatedAt(new Date());
			systemConfigRepository.save(system_license);

			// 记录 授权码的类型到数据库
			SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
			system_license_type.setConfigValue(info[0]);
			systemConfigRepository.save(system_license_type);

			Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(system_license);
			Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(configOld);
			// Map text with braces stripped, e.g. "a=1, b=2", is stored as the audit before/after
			// details.
			request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("result", "true");

			res.setCode(0);

			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.update.error"));
			return res;
		}

	}


	/**
	 * 编辑license
	 *
	 * @param dto 请求参数
	 * @return {@link OperationResponse}
	 * @throws Exception 异常
	 */
	@RequestMapping(value = "/oapi" + BASE_PATH, method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "编辑license", notes = "")
	public OperationResponse editlicenseOpen(@RequestBody EditLicenseReqqest dto, HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		// The code defaults to 1 until the save succeeds.
		res.setCode(1);
		try {
			if (StringUtils.isEmpty(dto.getLicense())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.empty"));
				return res;
			}
			SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");

			// Unlike the permission-checked edit, a missing row is created here with default
			// metadata.
			if (system_license == null) {
				system_license = new SystemConfig();
				system_license.setCreatedAt(new Date());
				system_license.setConfigName("SYSTEM_LICENSE");
				system_license.setEncrypt(0);
				system_license.setRemark("系统授权码");
			}
			String[] info = null;
			try {
				info = SerialUtils.decodeLicense(dto.getLicense());
			} catch (Exception e) {

			}
			// Only a null result is rejected; the field count is not checked.
			if (info == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.error"));
				return res;
			}
			LocalDateTime expire = LocalDateTime.parse(info[1]);
			if (expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai")))) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.overdue"));
				return res;
			}
			SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");

			// The decoded type must equal the stored SYSTEM_LICENSE_TYPE, so this endpoint cannot
			// change the type and never writes that row. A missing type row also rejects the
			// request.
			if (system_license_type == null || !system_license_type.getConfigValue().equals(info[0])) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.error"));
				return res;
			}
			Integer countEng = k8sEngineRepository.countAllDomain();
			Integer countGpu = k8sEngineRepository.sumGpuByAllDomain();
			countGpu = countGpu == null ? 0 : countGpu;
			// The same capacity rule applies: both allowances must be at least the registered
			// engine count and GPU sum.
			if(Integer.valueOf(info[2]) < countEng || Integer.valueOf(info[3]) < countGpu) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.license.error"));
				return res;
			}

			system_license.setConfigValue(dto.getLicense());
			system_license.setUpdatedAt(new Date());
			systemConfigRepository.save(system_license);
			res.setCode(0);
		} catch (Exception e) {
			res.setMessage(messageUtil.getMessage("msg.systemconfig.update.error"));
			// A new Exception carrying only the localized message is thrown, which triggers
			// rollback under rollbackFor = Exception. The original exception is neither logged nor
			// chained.
			throw new Exception(messageUtil.getMessage("msg.systemconfig.update.error"));
		}

		return res;
	}


	/**
	 * 发送主机序列号邮件
	 *
	 * @return {@link OpenGetLicenseResponse}
	 */
	@RequestMapping(value = "/oapi" + BASE_PATH + "/email/serialnumber", method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "主机序列号发送邮件", notes = "")
	public OpenGetLicenseResponse sendEmail(@RequestBody EamilSendRequest req, HttpServletRequest request) {
		OpenGetLicenseResponse res = new OpenGetLicenseResponse();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {

			// 主机序列号
			String mainBoardID = SerialUtils.getKey();
			// A null serial gives code 1 with the user-config message; an exception from getKey
			// falls to the catch and gives the license error message instead.
			if (mainBoardID == null) {
				res.setCode(1);
				res.setMessage(messageUtil.getMessage("msg.registerpage.userconfig.null"));
				return res;
			}
			// 发送方式
			JSONArray sendType = new JSONArray();
			// The send type is stored as the string form of a JSON array holding "2".
			sendType.add("2");
			Notice notice = new Notice();
			notice.setSendType(String.valueOf(sendType));

			// 发送内容
			JSONObject json = new JSONObject();
			// The content JSON holds a type label and an email object naming the
			// host_serial_number template, with the serial under "serialnumber".
			json.put("type", "主机序列号");
			// 邮箱发送相关数据
			notice.setEmail(req.getEmail());
			JSONObject jsonEmail = new JSONObject();
			jsonEmail.put("templateName", "host_serial_number");
			Map<String, String> map = new HashMap<>();
			map.put("serialnumber", mainBoardID);
			jsonEmail.put("param", map);
			json.put("email", jsonEmail);
			// 发送部分
			notice.setSendContent(json.toString());
			// The notice is recorded as one send, not yet complete, and handed to
			// noticeService.notice.
			notice.setSendTimes(1);
			notice.setSendComplete(0);
			notice.setCreatedAt(new Date());
			noticeService.notice(notice);
			res.setCode(0);

		}  catch (Exception e) {
			logger.error(e.getMessage());
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.license.get.error"));
		}

		return res;

	}
}
