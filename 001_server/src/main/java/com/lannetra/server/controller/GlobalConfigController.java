/*
 * Serves the global configuration screens over REST: register config rows with an organization and
 * department tree, per-domain option settings, a host path setting and a CAS setting. Values are
 * rows looked up by fixed names, and the option names are suffixed with the domain id taken from
 * the "domain" request attribute. Reading option settings creates default rows when they are
 * missing. Writing them returns an error when the resource, model service or node rows are absent,
 * so an earlier read must have created them. storageConfigInit and resourceConfigInit reorder the
 * keys of those JSON values, and write handlers leave before and after values in request
 * attributes.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.RegisterConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.BaseEntity;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.RegisterConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.EditCasConfigRequest;
import com.lannetra.server.model.request.EditHostPathConfigRequest;
import com.lannetra.server.model.request.EditOptionSettingRequest;
import com.lannetra.server.model.request.EditRegisterConfigRequest;
import com.lannetra.server.model.response.GetCasConfigResponse;
import com.lannetra.server.model.response.GetHostPathConfigResponse;
import com.lannetra.server.model.response.GetOptionSettingsResponse;
import com.lannetra.server.model.response.ListRegisterConfigResponse;
import com.lannetra.server.model.response.ListRegisterConfigResponseDepVo;
import com.lannetra.server.model.response.ListRegisterConfigResponseOrgVo;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListRegisterConfigResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each handler turns exceptions into a response code instead of propagating them: 0 on success, 1
 * on an unexpected exception, and usually 3 when input is rejected or cannot be parsed.
 */
@RestController
@Api(description = "配置管理-全局配置接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class GlobalConfigController {
	private static final Logger logger = Logger.getLogger(GlobalConfigController.class);
	
	@Autowired
	private SystemConfigRepository systemConfigRepository;
	
	@Autowired
	private RegisterConfigRepository registerConfigRepository;
	
	@Autowired
	private K8sEngineRepository k8sEngineRepository;
	
	@Autowired
	private OrganizationRepository organizationRepository;
	
	@Autowired
	private PriceRepository priceRepository;
	
	/**
	 * Resolves message keys into the text placed in response messages.
	 */
	@Autowired
	private MessageUtil messageUtil;
	
	/**
	 * Common prefix of every route here; each mapping appends a segment such as /registerconfig or
	 * /optionsettings.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/globalconfig";
	
	/**
	 * Builds the registration page: one entry per register config row, followed by the
	 * organization and department tree.
	 */
	@RequiresPermissions("user:globalconfiguration")
	@RequestMapping(value = BASE_PATH+ "/registerconfig",method={RequestMethod.GET})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="注册配置页面", notes="v3.4新增接口")
	public ResultListRegisterConfigResponse<ListRegisterConfigResponse> listRegisterConfig(HttpServletRequest request){
	
		ResultListRegisterConfigResponse<ListRegisterConfigResponse> res = new ResultListRegisterConfigResponse<>();
		try {
			Domain d = new Domain();
			//从请求属性获取域id
        	Integer domain = Integer.valueOf(request.getAttribute("domain").toString());
        	// The attribute must be present and numeric. A missing one throws NullPointerException
        	// and a non-numeric one NumberFormatException, and both end in code 1.
        	d.setId(domain.longValue());
        	
        	List<RegisterConfig> list  =  registerConfigRepository.findAll();
        	// An empty table ends the request with code 3 before the organization tree is built,
        	// so the reply carries neither configs nor orgs.
        	if(list == null || list.size()==0) {
        		res.setCode(3);
    			res.setMessage(messageUtil.getMessage("msg.registerpage.userconfig.null"));
    			return res;
        	}
        	for(RegisterConfig config : list) {
        		ListRegisterConfigResponse dto = new ListRegisterConfigResponse();
        		dto.setId(config.getId());
        		dto.setName(config.getName());
        		// The gpu row is reshaped so that its keys are exactly the names returned by
        		// priceRepository.findallGpu, in that order.
        		if("gpu".equals(config.getName())) {
        			List<String> existGpuName = new ArrayList<>();
        			// Each returned element becomes a key through its string form. A null result
        			// leaves the name list empty, which gives an empty object.
        			List<Object> gpuTypeStatisticses = priceRepository.findallGpu();
        			if(gpuTypeStatisticses != null) {
        				for(Object gpuTypeStatistics : gpuTypeStatisticses) {
                    		existGpuName.add(String.valueOf(gpuTypeStatistics));
                    	}
        			}
        			
        			Map<String, Object> resMap = new LinkedHashMap<>();
        			// With no stored value, every known name maps to null.
        			if(com.lannetra.server.common.StringUtils.isEmpty(config.getValue())) {
        				for(String name : existGpuName) {
        					resMap.put(name, null);
                		}
        		        dto.setValue(JSONObject.fromObject(resMap).toString());
        			}else {
        				// Otherwise stored entries survive only for names still returned, and new
        				// names get null. Example: stored {"A":"4","B":"8"} with names [B, C]
        				// gives B mapped to "8" and C mapped to null, and A is dropped.
        				JSONObject valuejson = JSONObject.fromObject(config.getValue());
        				for(String name : existGpuName) {
        					if(valuejson.containsKey(name)) {
        						resMap.put(name, valuejson.get(name));
        					}else {
        						resMap.put(name, null);
        					}
                		}
        		        dto.setValue(JSONObject.fromObject(resMap).toString());
        			}
        		}else {
        			 // Rows other than gpu pass their stored value through unchanged.
        			 dto.setValue(config.getValue());
        		}
        		res.getList().add(dto);
        	}
        	
        	// Rows are read by position: index 0 is the organization id, 1 the organization name,
        	// 2 the department id and 3 the department name.
        	List<Object[]> listOrg = organizationRepository.findOrgMessage();
        	// groupingBy collects into a map with no guaranteed ordering, so organizations may
        	// come back in a different order from the query rows.
        	Map<Object, List<Object[]>> map1 = listOrg.stream().collect(Collectors.groupingBy(i -> i[0]));
        	map1.forEach((k,v)->{
        		ListRegisterConfigResponseOrgVo resOrg = new ListRegisterConfigResponseOrgVo();
        		// Ids are parsed from their string form, so a null or non-numeric id throws and
        		// the whole request falls through to code 1. The organization name is taken from
        		// the first row of the group.
        		resOrg.setOrgId(Long.valueOf(k+""));
        		resOrg.setOrgName(v.get(0)[1]+"");
        		// Every row in a group adds one department, so an organization with three rows
        		// gets three departments.
        		for(Object[] dep : v) {
        			ListRegisterConfigResponseDepVo resDep = new ListRegisterConfigResponseDepVo();
        			resDep.setDepId(Long.valueOf(dep[2]+""));
        			resDep.setDepName(dep[3]+"");
        			resOrg.getDeps().add(resDep);
        		}
        		res.getOrgs().add(resOrg);
        	});
			// Code 0 is set only after both the config list and the organization tree are
			// complete.
			res.setCode(0);                        
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}
	
	/**
	 * Overwrites the value of each register config row whose id appears in the body. Ids with no
	 * matching row are skipped without error. The code starts at 1 and becomes 0 only after the
	 * loop finishes.
	 */
	@RequiresPermissions("user:editregisterconfig")
	@RequestMapping(value = BASE_PATH + "/registerconfig", method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="修改注册配置", notes="v3.4新增接口")
	public OperationResponse editPrices(@RequestBody List<EditRegisterConfigRequest> reqs, HttpServletRequest request){
		OperationResponse res = new OperationResponse();
        res.setCode(1);
        // These attributes are set before the try block, so they are present even when the update
        // fails.
        request.setAttribute("menu", "user:editoptionsettings");
   		request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.registerconfig");
   		request.setAttribute("param", "");
        try{  	
        	//将入参记录到日志content_details
        	List<Map<String, String>> before = new ArrayList<Map<String, String>>();
        	List<Map<String, String>> after = new ArrayList<Map<String, String>>();
        	// Each found row adds one single-key map to both lists together, so before and after
        	// entries line up by position.
        	for(EditRegisterConfigRequest req : reqs) {
        		Map<String, String> mapbefore = new HashMap<String, String>();
            	Map<String, String> mapafter = new HashMap<String, String>();
        		// A null from findOne adds no entry to either list for that id.
        		RegisterConfig config = registerConfigRepository.findOne(req.getId());
        		if(config != null) {
        			// The before map keys on the stored name, and the after map keys on the name
        			// sent in the request, which may differ from it; only the value is written to
        			// the row.
        			mapbefore.put(config.getName(), config.getValue());
        			before.add(mapbefore);
        			mapafter.put(req.getName(), req.getValue());
        			after.add(mapafter);
        			// No save call follows, so persisting the new value and timestamp rests on the
        			// row being managed within the surrounding transaction.
        			config.setValue(req.getValue());
        			config.setUpdatedAt(new Date());
        		}
        	}
        	// The details and the result flag are set only when the loop completes. A failure
        	// inside the loop returns code 1 with the price update message and no details.
        	request.setAttribute("content_details_before", before);
			request.setAttribute("content_details_after", after);
			request.setAttribute("result", "true");
        }catch (Exception e){
        	LogUtil.exception(logger, e);
        	res.setMessage(messageUtil.getMessage("msg.price.update.error"));
        	return res;
        }
        res.setCode(0);
        return res;
	}
	/**
	 * Returns the option settings for the request's domain as a single-element list. This GET can
	 * write, because each missing config row is saved with defaults before it is read.
	 */
	@RequiresPermissions("user:globalconfiguration")
	@RequestMapping(value = BASE_PATH + "/optionsettings",method={RequestMethod.GET})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="获取选项设置", notes="")
	public ResultListResponse<GetOptionSettingsResponse> getOptionSettings(HttpServletRequest request) {
		ResultListResponse<GetOptionSettingsResponse> res= new ResultListResponse<>();
		try {
			Domain domain = new Domain();
			//从请求属性获取域id，失败时为-1
        	Long domainId = -1l;
        	try {
        		domainId = Long.valueOf((request.getAttribute("domain").toString())); 
        	}catch(Exception e) {
        		
        	}
        	domain.setId(domainId);
        	
			// Names carry the domain id as a suffix: domain 7 reads RESOURCE_CONFIG_7, and the -1
			// fallback reads RESOURCE_CONFIG_-1.
			SystemConfig resource = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_"+domain.getId());
			if(null == resource) {
				// The default uses keys made of a w, m or y prefix, an underscore and an index,
				// each with the index as its value. resourceConfigInit expects this shape.
				String tmp = "{\"w_1\":\"1\",\"w_2\":\"2\",\"w_3\":\"3\",\"m_1\":\"1\",\"m_2\":\"2\",\"m_3\":\"3\",\"m_4\":\"4\",\"m_5\":\"5\",\"m_6\":\"6\",\"y_1\":\"1\",\"y_2\":\"2\",\"y_3\":\"3\"}";							
				resource = new SystemConfig();
				resource.setConfigName("RESOURCE_CONFIG_"+domain.getId());
				// The literal is parsed and reserialized, so the stored text is JSONObject's
				// serialization rather than the literal itself.
				resource.setConfigValue(JSONObject.fromObject(tmp).toString());
				resource.setRemark("包年包月配置");
				resource.setCreatedAt(new Date());
				systemConfigRepository.save(resource);
			}
			
			SystemConfig modelserviceinstance = systemConfigRepository.findByConfigName("AI_MODEL_SERVICE_INSTANCES_"+domain.getId());
			if(null == modelserviceinstance) {
				// The model service defaults use keys ms_1 to ms_5. storageConfigInit orders them
				// later by the number after the first underscore.
				String tmp = "{\"ms_1\":\"1\",\"ms_2\":\"2\",\"ms_3\":\"3\",\"ms_4\":\"4\",\"ms_5\":\"5\"}";							
				modelserviceinstance = new SystemConfig();
				modelserviceinstance.setConfigName("AI_MODEL_SERVICE_INSTANCES_"+domain.getId());
				modelserviceinstance.setConfigValue(JSONObject.fromObject(tmp).toString());
				modelserviceinstance.setRemark("ai模型服务实例数(v1.5.2)");
				modelserviceinstance.setCreatedAt(new Date());
				systemConfigRepository.save(modelserviceinstance);
			}
			
			SystemConfig nodesconfig = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_"+domain.getId());
			if(null == nodesconfig) {
				// The general node count defaults to node_1 through node_8.
				String tmp = "{\"node_1\":\"1\",\"node_2\":\"2\",\"node_3\":\"3\",\"node_4\":\"4\",\"node_5\":\"5\",\"node_6\":\"6\",\"node_7\":\"7\",\"node_8\":\"8\"}";							
				nodesconfig = new SystemConfig();
				nodesconfig.setConfigName("NUMBER_OF_NODES_"+domain.getId());
				nodesconfig.setConfigValue(JSONObject.fromObject(tmp).toString());
				nodesconfig.setRemark("用于开发环境和模型训练分布式训练节点数选择");
				nodesconfig.setCreatedAt(new Date());
				systemConfigRepository.save(nodesconfig);
			}
			
			SystemConfig nodesjobconfig = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_JOB_"+domain.getId());
			if(null == nodesjobconfig) {
				// The job node count uses the same default but is stored under its own name, so
				// the two rows can hold different values after edits.
				String tmp = "{\"node_1\":\"1\",\"node_2\":\"2\",\"node_3\":\"3\",\"node_4\":\"4\",\"node_5\":\"5\",\"node_6\":\"6\",\"node_7\":\"7\",\"node_8\":\"8\"}";							
				nodesjobconfig = new SystemConfig();
				nodesjobconfig.setConfigName("NUMBER_OF_NODES_JOB_"+domain.getId());
				nodesjobconfig.setConfigValue(JSONObject.fromObject(tmp).toString());
				nodesjobconfig.setRemark("用于模型训练节点数选择");
				nodesjobconfig.setCreatedAt(new Date());
				systemConfigRepository.save(nodesjobconfig);
			}
			
			GetOptionSettingsResponse dto = new GetOptionSettingsResponse();
			
			String resourceConfig = "";
			String node = "";
			String nodeJob = "";
			String modelserviceinstanceConfig = "";
			// All four stored values are reordered before they are returned. A key without a
			// numeric suffix can make Integer.valueOf throw, which is reported as code 3 with the
			// analysis message rather than the general code 1.
			try {
				 resourceConfig = this.resourceConfigInit(resource.getConfigValue());
				 node = this.storageConfigInit(nodesconfig.getConfigValue());
				 nodeJob = this.storageConfigInit(nodesjobconfig.getConfigValue());
				 modelserviceinstanceConfig = this.storageConfigInit(modelserviceinstance.getConfigValue());
			}catch(Exception e) {
				LogUtil.exception(logger, e);
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.analysis.error"));
				return res;
			}
			//存储
			SystemConfig storageType = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_"+domain.getId());
	        // The storage type row is created with CEPH set to "0". Unlike the other four values,
	        // it is returned without reordering.
	        if(storageType == null){
	        	storageType = new SystemConfig();
	        	Map<String, String> s_map = new HashMap<String, String>();
	        	s_map.put("CEPH", "0");
	        	storageType.setConfigName("STORAGE_TYPE_CONFIG_"+domain.getId());
	        	storageType.setConfigValue(JSONObject.fromObject(s_map).toString());
	        	storageType.setCreatedAt(new Date());
	        	storageType.setRemark("GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选");
	        	storageType.setEncrypt(0);
	        	systemConfigRepository.save(storageType);
	        }
			
	        dto.setStorageType(storageType.getConfigValue());
			dto.setResourceConfig(resourceConfig);
			dto.setNodes(node);
			dto.setNodeJobs(nodeJob);
			dto.setModelserviceinstanceConfig(modelserviceinstanceConfig);
			// On success the list holds exactly one element.
			res.getList().add(dto);
			res.setCode(0);
			return res;	
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.optionsettings.get.error"));
			return res;
		}
	}
	
	/**
	 * Validates the option settings, saves them for the domain, and records readable before and
	 * after summaries. Nodes, resource config, model service config and storage type are required.
	 * nodeJobs is optional, and when it is empty its stored row keeps its old value.
	 */
	@RequiresPermissions("user:editoptionsettings")
	@RequestMapping(value = BASE_PATH + "/optionsettings",method={RequestMethod.PUT})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="更新选项设置", notes="")
	public ResultResponse editOptionSettings(@RequestBody EditOptionSettingRequest editOptionSettingRequestDto , HttpServletRequest request) {
		ResultResponse res = new ResultResponse();
		request.setAttribute("menu", "user:editoptionsettings");
   		request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.optionsettings");
   		request.setAttribute("param", "");
   		// Each setting appends one line to these buffers. Every line ends with the literal
   		// characters %n, since plain concatenation does not expand them.
   		StringBuffer content_details_before = new StringBuffer();
   		StringBuffer content_details_after = new StringBuffer();
   		// Preset to 1, so any early return below that sets no code reports failure.
   		res.setCode(1);
		try {
			Domain domain = new Domain();
			//从请求属性获取域id，失败时为-1
        	Long domainId = -1l;
        	try {
        		domainId = Long.valueOf((request.getAttribute("domain").toString())); 
        	}catch(Exception e) {
        		
        	}
        	domain.setId(domainId);
        	
        	if(com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getNodes())) {
        		res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.nodes.null"));
				return res;
        	}
        	
        	if(com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getResourceConfig())) {
        		res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.resourceconfig.null"));
				return res;
        	}
        	
        	if(com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getModelserviceinstanceConfig())) {
        		res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.modelserviceinstanceconfig.null"));
				return res;
        	}
        	
        	if(com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getStorageType())) {
        		res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.storagetype.null"));
				return res;
        	}
        	JSONObject s_type = JSONObject.fromObject(editOptionSettingRequestDto.getStorageType());
        	for (Object key : s_type.keySet()) {
        		if("1".equals(s_type.getString(key.toString()))) {
        			break;
        		}
        	}
        	
        	String nodes = editOptionSettingRequestDto.getNodes();
        	String nodeJobs = editOptionSettingRequestDto.getNodeJobs();
        	String resourceConfig = editOptionSettingRequestDto.getResourceConfig();
        	String modelserviceConfig = editOptionSettingRequestDto.getModelserviceinstanceConfig();
        	// Every nodes value must be an integer string. Only values are checked here; keys are
        	// checked only when they are later parsed for sorting.
        	JSONObject json = JSONObject.fromObject(nodes);
        	Iterator iterator = json.keys();
        	String key = null;
            while(iterator.hasNext()){
                key = (String)iterator.next();
                if(!StringUtils.isInteger(json.getString(key))) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.nodes.error"));
					return res;
                }
              }
            // nodeJobs is validated only when supplied, with the same rule and the same error
            // message as nodes.
            if(!com.lannetra.server.common.StringUtils.isEmpty(nodeJobs)) {
            	 json = JSONObject.fromObject(nodeJobs);
                 iterator = json.keys();
                 key = null;
                 while(iterator.hasNext()){
                     key = (String)iterator.next();
                     if(!StringUtils.isInteger(json.getString(key))) {
                     	res.setCode(3);
     					res.setMessage(messageUtil.getMessage("msg.optionsettings.nodes.error"));
     					return res;
                     }
                   }
            }
        	// Resource values get the integer check first, so getInt is reached only for integers.
        	// m values must lie in 1 to 11, w values in 1 to 3, and y values must be at least 1.
        	// For example, m_3 set to "12" or w_1 set to "4" is rejected with code 3.
        	json = JSONObject.fromObject(resourceConfig);
        	iterator = json.keys();
        	key = null;
            while(iterator.hasNext()){
                key = (String)iterator.next();
                if(!StringUtils.isInteger(json.getString(key))) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.resourceconfig.error"));
					return res;
                }
                if(key.startsWith("m") && (json.getInt(key)>=12 || json.getInt(key)<=0)) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.resourceconfig.month.more.than.12"));
					return res;
                }
                if(key.startsWith("w") && (json.getInt(key)>=4 || json.getInt(key)<=0)) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.resourceconfig.week.more.than.4"));
					return res;
                }
                // Keys with any other first letter need only pass the integer check, and
                // resourceConfigInit then drops them, so they are never stored.
                if(key.startsWith("y") && (json.getInt(key)<=0)) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.resourceconfig.year.more.than.0"));
					return res;
                }
              }
            
            json = JSONObject.fromObject(modelserviceConfig);
        	iterator = json.keys();
        	key = null;
            while(iterator.hasNext()){
                key = (String)iterator.next();
                if(!StringUtils.isInteger(json.getString(key))) {
                	res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.optionsettings.modelserviceinstanceConfig.error"));
					return res;
                }
              }
            
            // Reordering runs on the raw request strings after validation, so what is stored and
            // summarized is the sorted form.
            try {
            	resourceConfig = this.resourceConfigInit(editOptionSettingRequestDto.getResourceConfig());
            	nodes = this.storageConfigInit(editOptionSettingRequestDto.getNodes());
            	if(!com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getNodeJobs())) {
            		nodeJobs = this.storageConfigInit(editOptionSettingRequestDto.getNodeJobs());
            	}
            	modelserviceConfig = this.storageConfigInit(editOptionSettingRequestDto.getModelserviceinstanceConfig());
            }catch(Exception e) {
				LogUtil.exception(logger, e);
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.analysis.error"));
				return res;
			}
            
        	// The resource row must already exist; a missing row is reported as code 3 before
        	// anything is written.
        	SystemConfig resource = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_"+domain.getId());
			if(resource == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.optionsettings.get.resourceconfig.null"));
				return res;
			}
			// Each value is paired with a unit message key chosen by its key prefix, so w_2 set to
			// "2" becomes 2[[msg.operationloginterceptor.2.0.week]]. Keys with other prefixes are
			// left out of the summary.
			List<String> r_old = new ArrayList<String>();
			JSONObject json_r_old = JSONObject.fromObject(resource.getConfigValue());
			iterator = json_r_old.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                if(key3.startsWith("w")) {
                	r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.week]]");
                }else if(key3.startsWith("m")) {
                	r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.month]]");
                }else if(key3.startsWith("y")) {
                	r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.year]]");
                } 
            }
			
			List<String> r_new = new ArrayList<String>();
			// The new list is built from the reordered string, so the after summary lists w, then
			// m, then y entries.
			JSONObject json_r_new = JSONObject.fromObject(resourceConfig);
			iterator = json_r_new.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                if(key3.startsWith("w")) {
                	r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.week]]");
                }else if(key3.startsWith("m")) {
                	r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.month]]");
                }else if(key3.startsWith("y")) {
                	r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.year]]");
                } 
            }
			
			// The lists are appended through their toString, which gives a bracketed,
			// comma-separated sequence after the label key.
			content_details_before.append("[[msg.operationloginterceptor.2.0.resource.purchase.time]]:"+r_old+"%n");
			content_details_after.append("[[msg.operationloginterceptor.2.0.resource.purchase.time]]:"+r_new+"%n");
			
			SystemConfig modelserviceinstance = systemConfigRepository.findByConfigName("AI_MODEL_SERVICE_INSTANCES_"+domain.getId());
			// A missing model service row returns with the preset code 1, and no row has been
			// written yet.
			if(modelserviceinstance == null) {
				res.setMessage(messageUtil.getMessage("msg.optionsettings.get.modelserviceinstanceconfig.null"));
				return res;
			}
			// Model service and node counts pair every value with the same unit key, whatever the
			// key.
			r_old = new ArrayList<String>();
			json_r_old = JSONObject.fromObject(modelserviceinstance.getConfigValue());
			iterator = json_r_old.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]");
                
            }
			r_new = new ArrayList<String>();
			json_r_new = JSONObject.fromObject(modelserviceConfig);
			iterator = json_r_new.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]"); 
            } 
			content_details_before.append("[[msg.operationloginterceptor.2.0.instance.count]]:"+r_old+"%n");
			content_details_after.append("[[msg.operationloginterceptor.2.0.instance.count]]:"+r_new+"%n");
			
			SystemConfig nodeconfig = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_"+domain.getId());
			if(nodeconfig == null) {
				res.setMessage(messageUtil.getMessage("msg.optionsettings.get.nodes.null"));
				return res;
			}
			r_old = new ArrayList<String>();
			json_r_old = JSONObject.fromObject(nodeconfig.getConfigValue());
			iterator = json_r_old.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]");
                
            }
			r_new = new ArrayList<String>();
			json_r_new = JSONObject.fromObject(nodes);
			iterator = json_r_new.keys();
			while(iterator.hasNext()){
                String key3 = iterator.next().toString();
                r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]"); 
            } 
			content_details_before.append("[[msg.operationloginterceptor.2.0.number.of.nodes]]:"+r_old+"%n");
			content_details_after.append("[[msg.operationloginterceptor.2.0.number.of.nodes]]:"+r_new+"%n");
			
			// The job row is looked up and required even when nodeJobs is not supplied. A missing
			// row reuses the nodes message and returns code 1.
			SystemConfig nodejobconfig = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_JOB_"+domain.getId());
        	if(nodejobconfig == null) {
				res.setMessage(messageUtil.getMessage("msg.optionsettings.get.nodes.null"));
				return res;
			}
			if(!com.lannetra.server.common.StringUtils.isEmpty(editOptionSettingRequestDto.getNodeJobs())) {
				r_old = new ArrayList<String>();
				json_r_old = JSONObject.fromObject(nodejobconfig.getConfigValue());
				iterator = json_r_old.keys();
				while(iterator.hasNext()){
	                String key3 = iterator.next().toString();
	                r_old.add(json_r_old.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]"); 
	            }
				r_new = new ArrayList<String>();
				json_r_new = JSONObject.fromObject(nodeJobs);
				iterator = json_r_new.keys();
				while(iterator.hasNext()){
	                String key3 = iterator.next().toString();
	                r_new.add(json_r_new.getString(key3)+"[[msg.operationloginterceptor.2.0.ge]]"); 
	            }
				content_details_before.append("[[msg.operationloginterceptor.2.0.number.of.nodejobs]]:"+r_old+"%n");
				content_details_after.append("[[msg.operationloginterceptor.2.0.number.of.nodejobs]]:"+r_new+"%n");
			}
			
			SystemConfig storageType = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_"+domain.getId());

			// Digits anywhere in the JSON text, keys included, are swapped for message keys: first
			// every 0 becomes the close key, then every 1 becomes the open key. This order
			// matters, because the open key text contains a 0 that a 0 pass would rewrite, while
			// the close key contains no 1. Example: {"CEPH":"0"} becomes
			// {"CEPH":"[[msg.operationloginterceptor.2.0.close]]"}.
			content_details_before.append("[[msg.operationloginterceptor.2.0.storage.type]]:"+
	        		storageType.getConfigValue().replaceAll("0", "[[msg.operationloginterceptor.2.0.close]]").replaceAll("1", "[[msg.operationloginterceptor.2.0.open]]")+"%n");
	        content_details_after.append("[[msg.operationloginterceptor.2.0.storage.type]]:"+
	        		editOptionSettingRequestDto.getStorageType().replaceAll("0", "[[msg.operationloginterceptor.2.0.close]]").replaceAll("1", "[[msg.operationloginterceptor.2.0.open]]")+"%n");

			// Writes begin only after every check and lookup above has passed, so a rejected
			// request leaves all rows unchanged.
			nodeconfig.setConfigValue(nodes);
			resource.setConfigValue(resourceConfig);
			modelserviceinstance.setConfigValue(modelserviceConfig);
			storageType.setConfigValue(editOptionSettingRequestDto.getStorageType());
			// The job row is saved only when nodeJobs was supplied; the four saves below always
			// run.
			if(!com.lannetra.server.common.StringUtils.isEmpty(nodeJobs)) {
				nodejobconfig.setConfigValue(nodeJobs);
				systemConfigRepository.save(nodejobconfig);
			}
			systemConfigRepository.save(nodeconfig);
			systemConfigRepository.save(resource);
			systemConfigRepository.save(modelserviceinstance);
			systemConfigRepository.save(storageType);
			// The result flag and both summaries are set only on this success path.
			request.setAttribute("result", "true");
			request.setAttribute("content_details_before", content_details_before);
			request.setAttribute("content_details_after", content_details_after);
			res.setCode(0);
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.optionsettings.update.error"));
			return res;
		}
	}
	
	
	
	/**
	 * Returns the JSON object rebuilt with its keys ordered by the integer after their first
	 * underscore, with values copied unchanged. Example: keys node_10, node_2 and node_1 come out
	 * as node_1, node_2, node_10, whereas text order would put node_10 before node_2. A key with
	 * no underscore is parsed whole, so a non-numeric key makes the comparator throw
	 * NumberFormatException; both callers in this class catch it.
	 */
	public  String storageConfigInit(String storage) {
		  JSONObject json = JSONObject.fromObject(storage);
		  List<String> list = IteratorUtils.toList(json.keys());
		  // 按键名下划线后的数字从小到大排列
		  Collections.sort(list, new Comparator<String>() {
			  @Override
			  public int compare(String o1, String o2) {
				  Integer s1 = Integer.valueOf(o1.substring(o1.indexOf("_")+1,o1.length()));
				  Integer s2 = Integer.valueOf(o2.substring(o2.indexOf("_")+1,o2.length()));
				  if(s1 > s2)return 1;
				  else return -1;
			      }
		      });
		  JSONObject jsonres = new JSONObject();
		  for(String key : list) {
			  jsonres.put(key, json.get(key));
		  }
		  return jsonres.toString();
	  }
	
	/**
	 * Reorders a resource config: all w keys first, then m keys, then y keys, each group sorted by
	 * the integer after the first underscore. Keys with any other first letter are dropped.
	 * Example: {"y_1":"1","m_10":"10","w_2":"2","m_2":"2","q_1":"1"} yields w_2, m_2, m_10, y_1.
	 * Suffix parsing fails the same way as in storageConfigInit.
	 */
	public  String resourceConfigInit(String resouece) {
		  JSONObject json = JSONObject.fromObject(resouece);
		  List<String> listw = IteratorUtils.toList(json.keys());
		  List<String> listm = IteratorUtils.toList(json.keys());
		  List<String> listy = IteratorUtils.toList(json.keys());
		  // Each list starts as the full key list and is filtered by removing from the end
		  // backwards, so a removal never shifts an index that is still to be visited.
		  for(int i = listw.size()-1;i>=0;i--) {
			  if(!listw.get(i).startsWith("w"))listw.remove(i);
		  }
		  for(int i = listm.size()-1;i>=0;i--) {
			  if(!listm.get(i).startsWith("m"))listm.remove(i);
		  }
		  for(int i = listy.size()-1;i>=0;i--) {
			  if(!listy.get(i).startsWith("y"))listy.remove(i);
		  }
		  Collections.sort(listw, new Comparator<String>() {
			  @Override
			  public int compare(String o1, String o2) {
				  Integer s1 = Integer.valueOf(o1.substring(o1.indexOf("_")+1,o1.length()));
				  Integer s2 = Integer.valueOf(o2.substring(o2.indexOf("_")+1,o2.length()));
				  if(s1 > s2)return 1;
				  else return -1;
			      }
		      });
		  Collections.sort(listm, new Comparator<String>() {
			  @Override
			  public int compare(String o1, String o2) {
				  Integer s1 = Integer.valueOf(o1.substring(o1.indexOf("_")+1,o1.length()));
				  Integer s2 = Integer.valueOf(o2.substring(o2.indexOf("_")+1,o2.length()));
				  if(s1 > s2)return 1;
				  else return -1;
			      }
		  });
		  Collections.sort(listy, new Comparator<String>() {
			  @Override
			  public int compare(String o1, String o2) {
				  Integer s1 = Integer.valueOf(o1.substring(o1.indexOf("_")+1,o1.length()));
				  Integer s2 = Integer.valueOf(o2.substring(o2.indexOf("_")+1,o2.length()));
				  if(s1 > s2)return 1;
				  else return -1;
			      }
		  });
		  JSONObject jsonres = new JSONObject();
		  // Groups are written in w, m, y order, which is the order that stored values and their
		  // summaries show.
		  for(String w : listw) {
			  jsonres.put(w, json.get(w));
		  }
		  for(String m : listm) {
			  jsonres.put(m, json.get(m));
		  }
		  for(String y : listy) {
			  jsonres.put(y, json.get(y));
		  }
		  return jsonres.toString();
	  }
	
	/**
	 * Reads the three host path rows, which are not tied to a domain, and maps every organization
	 * with deleted equal to 0 from id to name. Missing rows leave their fields unset and still
	 * produce code 0. The org ids value is parsed as a JSON array, the text that
	 * editHostPathConfig stores.
	 */
	@RequiresPermissions("user:globalconfiguration")
	@RequestMapping(value = BASE_PATH + "/hostpathconfig",method={RequestMethod.GET})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="获取本地目录配置信息", notes="v3.6新增接口")
	public GetHostPathConfigResponse getHostPathConfig(HttpServletRequest request) {
		GetHostPathConfigResponse res = new GetHostPathConfigResponse();
		try {
			SystemConfig globalConfigHostPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_HOST_PATH");
			SystemConfig globalConfigMountPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_MOUNT_PATH");
			SystemConfig globalConfigOrgIds = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_ORG_IDS");
        	if(globalConfigHostPath!=null) {
        		res.setHostPath(globalConfigHostPath.getConfigValue());
        	}
        	if(globalConfigMountPath!=null) {
        		res.setMountPath(globalConfigMountPath.getConfigValue());
        	}
        	if(globalConfigOrgIds!=null && globalConfigOrgIds.getConfigValue()!=null) {
        		res.setSelectOrgIds(JSONArray.fromObject(globalConfigOrgIds.getConfigValue()));
        	}
        	List<Organization> orgs = organizationRepository.findByDeleted(0);
        	// toMap throws IllegalStateException on a duplicate id, which ends the request with
        	// code 1.
        	Map<Long,String> orgMap = orgs.stream().collect(Collectors.toMap(BaseEntity::getId, Organization::getName));
        	res.setOrgs(orgMap);
			res.setCode(0);                        
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}
	
	/**
	 * Creates any of the three rows that is missing, then overwrites all three with the request
	 * values. selectOrgIds is stored through toString, so a null value throws and returns code 1.
	 * If the stored text is not a JSON array, getHostPathConfig later fails with code 1. Only the
	 * result flag is recorded, with no before and after details.
	 */
	@RequiresPermissions("user:editoptionsettings")
	@RequestMapping(value = BASE_PATH + "/hostpathconfig", method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="修改本地目录配置信息", notes="v3.6新增接口")
	public ResultResponse editHostPathConfig(@RequestBody  EditHostPathConfigRequest req, HttpServletRequest request){
		ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:editoptionsettings");
   		request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.hostpathconfig");
        try{  	
        	SystemConfig globalConfigHostPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_HOST_PATH");
			SystemConfig globalConfigMountPath = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_MOUNT_PATH");
			SystemConfig globalConfigOrgIds = systemConfigRepository.findByConfigName("GLOBAL_CONFIG_ORG_IDS");
        	if(globalConfigHostPath==null) {
        		globalConfigHostPath = new SystemConfig();
        		globalConfigHostPath.setConfigName("GLOBAL_CONFIG_HOST_PATH");
        		globalConfigHostPath.setRemark("全局配置-本地目录配置-本地目录");
        	}
        	if(globalConfigMountPath==null) {
        		globalConfigMountPath = new SystemConfig();
        		globalConfigMountPath.setConfigName("GLOBAL_CONFIG_MOUNT_PATH");
        		globalConfigMountPath.setRemark("全局配置-本地目录配置-挂载目录");
        	}
        	if(globalConfigOrgIds==null) {
        		globalConfigOrgIds = new SystemConfig();
        		globalConfigOrgIds.setConfigName("GLOBAL_CONFIG_ORG_IDS");
        		globalConfigOrgIds.setRemark("全局配置-本地目录配置-适用组织的id(格式[1,2,3],  有0表示全部组织)");
        	}
        	globalConfigHostPath.setConfigValue(req.getHostPath());
    		globalConfigMountPath.setConfigValue(req.getMountPath());
    		globalConfigOrgIds.setConfigValue(req.getSelectOrgIds().toString());
    		systemConfigRepository.save(globalConfigHostPath);
    		systemConfigRepository.save(globalConfigMountPath);
    		systemConfigRepository.save(globalConfigOrgIds);
        	res.setCode(0);
        	request.setAttribute("result", "true");
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}
	
	
	/**
	 * Returns the two CAS rows; an absent row leaves its field unset and the reply still has code
	 * 0.
	 */
	@RequiresPermissions("user:globalconfiguration")
	@RequestMapping(value = BASE_PATH + "/casconfig",method={RequestMethod.GET})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="获取认证配置信息", notes="v3.6新增接口")
	public GetCasConfigResponse getCasConfig(HttpServletRequest request) {
		GetCasConfigResponse res = new GetCasConfigResponse();
		try {
			SystemConfig casServerUrlPrefix = systemConfigRepository.findByConfigName("CAS_SERVER_URL_PREFIX");
			SystemConfig casServerName = systemConfigRepository.findByConfigName("CAS_SERVER_NAME");
        	if(casServerUrlPrefix!=null) {
        		res.setCasServerUrlPrefix(casServerUrlPrefix.getConfigValue());
        	}
        	if(casServerName!=null) {
        		res.setCasServerName(casServerName.getConfigValue());
        	}
			res.setCode(0);                        
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}
	
	
	/**
	 * Creates either CAS row when it is absent and saves both with the request values as given,
	 * without any format check. Only the result flag is recorded, with no before and after
	 * details.
	 */
	@RequiresPermissions("user:editoptionsettings")
	@RequestMapping(value = BASE_PATH + "/casconfig",method={RequestMethod.POST})
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value="修改认证配置信息", notes="v3.6新增接口")
	public ResultResponse editCasConfig(@RequestBody EditCasConfigRequest req, HttpServletRequest request) {
		ResultResponse res = new ResultResponse();
		request.setAttribute("menu", "user:editoptionsettings");
   		request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.casconfig");
		try {
			SystemConfig casServerUrlPrefix = systemConfigRepository.findByConfigName("CAS_SERVER_URL_PREFIX");
			SystemConfig casServerName = systemConfigRepository.findByConfigName("CAS_SERVER_NAME");
        	if(casServerUrlPrefix==null) {
        		casServerUrlPrefix = new SystemConfig();
        		casServerUrlPrefix.setConfigName("CAS_SERVER_URL_PREFIX");
        		casServerUrlPrefix.setRemark("全局配置-认证配置-cas服务器地址");
        	}
        	if(casServerName==null) {
        		casServerName = new SystemConfig();
        		casServerName.setConfigName("CAS_SERVER_NAME");
        		casServerName.setRemark("全局配置-认证配置-客户端地址");
        	}
        	casServerUrlPrefix.setConfigValue(req.getCasServerUrlPrefix());
    		casServerName.setConfigValue(req.getCasServerName());
    		systemConfigRepository.save(casServerUrlPrefix);
    		systemConfigRepository.save(casServerName);
        	res.setCode(0);
        	request.setAttribute("result", "true");
			return res;
		}catch(Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}
}
