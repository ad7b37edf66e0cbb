/*
 * Serves the HTTP endpoints under BASE_PATH that list, inspect, audit and operate resources. Each
 * resource runs in a Kubernetes namespace named by its guid, which holds the deployment
 * DEPLOY_NAME and the service SERVICE_NAME. Read endpoints build JPA Specifications for paged
 * queries and map entities to response DTOs; detail and monitoring views also query pods,
 * services, storage classes and Prometheus through the K8sFactory chosen by the resource's domain
 * id. Write endpoints run in a transaction, change managed entities that are flushed on commit,
 * delegate cluster work to ResourceService and CommonService, close open Materials and
 * ReferDuration rows when billing must stop, and describe the change in request attributes.
 * Responses use code 0 for success, 3 for rejected input or state and 1 for failures, and most
 * writes rethrow a plain Exception on failure so the transaction rolls back.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PortRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceExpansionRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.model.GPUMetricModel;
import com.lannetra.server.model.request.AuditResourceRequest;
import com.lannetra.server.model.request.CephRequest;
import com.lannetra.server.model.request.ResetResourcePwdRequest;
import com.lannetra.server.model.request.ResourcePrivilegedRequest;
import com.lannetra.server.model.request.ResourceSnapSelectRequest;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.CpuInfoResponse;
import com.lannetra.server.model.response.GetAudidResourceResponse;
import com.lannetra.server.model.response.GetResourceResponse;
import com.lannetra.server.model.response.GpuInfoResponse;
import com.lannetra.server.model.response.ListResourceEventResponse;
import com.lannetra.server.model.response.ListResourceExpansionResponse;
import com.lannetra.server.model.response.ListResourceResponse;
import com.lannetra.server.model.response.ListResourceSnapResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AsyncPayService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeService;
import com.lannetra.server.service.ResourceService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.Exec;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1SecurityContext;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1StorageClass;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "业务管理-AI开发环境")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class ResourceController extends BaseController {
	
	private static final Logger logger = Logger.getLogger(ResourceController.class);
	
	@Value("${ai.mount.basedir:}")
	private String mountBase;
	
    @Autowired
    private ResourceRepository resourceRepository;
    
    @Autowired
    private ResourceExpansionRepository resourceExpansionRepository;
    
    @Autowired
    private BalancesRepository balancesRepository;
    
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    
    @Autowired
    private MaterialsRepository materialsRepository;
    
    @Autowired
    private K8sEngineRepository k8sEngineRepository;
    
    @Autowired
    private PortRepository portRepository;
    
    @Autowired
    private NoticeService noticeService;
    
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private PriceRepository priceRepository;   
    
    @Autowired
    private ReferDurationRepository referDurationRepository;  
    
    @Autowired
    private K8sEventRepository k8sEventRepository;
    
    @Autowired
    private TemplateSmsRepository templateSmsRepository;  
    
    @Autowired
    private ResourceSnapRepository resourceSnapRepository;  
    
    /**
     * Resolves every msg.* key used in this controller, both for error messages and for the labels
     * and units built into display strings, so changing a key here means changing the message
     * bundle too.
     */
    @Autowired
    private MessageUtil messageUtil;
    /**
     * Does the cluster-side work that the write endpoints delegate to: quota, storage and image
     * checks, creating, scaling, reclaiming, recovering and updating workloads, and preempting
     * other resources when capacity must be freed.
     */
    @Autowired
	private ResourceService resourceService;	
	/**
	 * Decides whether organization and team queues have room for a new or scaled resource;
	 * auditResource calls judgeResource and auditResourceExpansion calls judgeScaleResource, and
	 * both report a shortfall through MessageJsonException.
	 */
	@Autowired
	private CommonService commonService;
	/**
	 * Used only after an audit or expansion audit has been decided, to store the rendered SMS
	 * template text as an account notice for the owner's organization.
	 */
	@Autowired
	private AsyncPayService asyncPayService;
    
    /**
     * Common prefix for every mapping in this controller; endpoints are told apart by suffix and
     * HTTP method, for example GET and DELETE on BASE_PATH+"/{id}" read and delete the same
     * resource.
     */
    public static final String BASE_PATH = "/v1.1/mgr/resource";
    
    /**部署镜像，master节点名称**/
	private static final String DEPLOY_NAME="deploy-resource";
	/**部署镜像，master节点服务名称**/
	private static final String SERVICE_NAME="svc-resource-master";
	
	@Value("${harbor.server.credential}")
	private String harbor_credential;
    
    /**
     * 获取列表
     * */
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "AI开发环境列表", notes = "")
    @ApiImplicitParams({
    	@ApiImplicitParam(name = "search",value = "搜索项 环境名/客户名",required = false,dataType = "String"),
    	@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "free",value = "0表示计费，1表示免费", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "status",value = "资源状态-9:资源不足; -6:扩缩容资源不足 -3：恢复失败；-2:申请不通过 -1：审核不通过；0：待审核；1：运行中；2：扩容待审核；3：已回收；4：资源申请中；5：恢复中；6：扩容中", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "pay",value = "付款方式0表示预付费,1表示后付费", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "replicas",value = "训练模式1表示单节点,2表示分布式", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "createdAt",value = "起始时间", required = false, dataType = "String"),
        @ApiImplicitParam(name = "updatedAt",value = "结束时间", required = false, dataType = "String"),	
    	@ApiImplicitParam(name = "currentPage",value = "页码",required = true,dataType = "Integer"),
    	@ApiImplicitParam(name = "pagesize",value = "页码大小",required = false,dataType = "Integer")})
    public ResultListResponse<ListResourceResponse> listResource(
    		@RequestParam(required = false) String search,
    		@RequestParam(required = false) Integer dateType,
    		@RequestParam(required = false)Integer free,
    		@RequestParam(required = false)Integer status,
    		@RequestParam(required = false) Integer pay,
    		@RequestParam(required = false) Integer replicas,
    		@RequestParam(required = false) String createdAt,
    		@RequestParam(required = false) String updatedAt,
    		@RequestParam(required = true, defaultValue = "1") Integer currentPage,
    		@RequestParam(required = false, defaultValue = "10") final Integer pagesize,
    		HttpServletRequest request) {
    	
    	// Builds one page of non-deleted resources in the caller's domain, narrowed by whichever
    	// query parameters are given, and attaches per-status counts for the whole domain in
    	// jsonObject. Each entity is turned into a ListResourceResponse with a package summary,
    	// billing text and localized status and mode labels. Any exception ends with code 1 and
    	// the getlist error message.
    	final ResultListResponse<ListResourceResponse> res = new ResultListResponse<ListResourceResponse>();
        try {
        	// Created per request and reused for every row; SimpleDateFormat is not thread-safe,
        	// so it must not be moved into a shared field of this singleton controller.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Default order is id descending; dateType 0 switches to createdAt ascending and 1 to
            // createdAt descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC,"id");
            if(null != dateType && 0 == dateType) {
            	sort = Sort.by(Sort.Direction.ASC,"createdAt");
            }else if(null != dateType && 1 == dateType) {
            	sort = Sort.by(Sort.Direction.DESC,"createdAt");
            }
            // Clients send 1-based page numbers while PageRequest is 0-based, so values below 1
            // are clamped to the first page, e.g. currentPage 0 or -5 both load page index 0.
            if (currentPage < 1) {
                currentPage = 1;
            }
            // PageRequest.of rejects a page size below 1 with IllegalArgumentException, which
            // lands in the outer catch and returns code 1.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Domain domain =new Domain();
            Long domainId=-1L;
            // A missing or non-numeric domain attribute is swallowed and leaves domainId at -1, so
            // the query then only matches resources whose domain id is -1.
            try {
            	 domainId=Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e) {
			}
           
            domain.setId(domainId);
            // toPredicate sets the where clause itself and returns null; Spring Data only adds a
            // returned predicate when it is non-null, so the clause set here is kept, and it runs
            // for both the page query and its count query, keeping the total consistent with the
            // filters.
            Specification<Resource> spec = new Specification<Resource>() {
                @Override
                public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Soft-deleted rows are excluded; deleteResource and deleteResources only set
                    // deleted to 1, so removed resources stay in the table.
                    lstPredicates.add(cb.equal(root.get("deleted"),  0));
                    
                    // Restricts results to the domain built from the request attribute above,
                    // compared by its id.
                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    
                    // The trimmed search text is matched as a substring of the resource name,
                    // guid, owner username, organization name or package name. Navigating across
                    // associations with root.get(...).get(...) produces inner joins, so while a
                    // search term is given, a resource lacking a user, department chain or package
                    // cannot appear at all.
                    if (!StringUtils.isEmpty(search)) {
                    	 lstPredicates.add(cb.or(cb.like(root.get("name"),"%"+search.trim()+"%"),cb.like(root.get("guid"), "%"+search.trim()+"%")
                                 ,cb.like(root.get("user").get("username"),"%"+search.trim()+"%")
                                 ,cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%"+search.trim()+"%")
                                 ,cb.like(root.get("pack").get("name"),"%"+search.trim()+"%")
                                 ));
                    }
                    if (!StringUtils.isEmpty(free+"")) {
                        lstPredicates.add(cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), free));
                    }
                    // Filter value -9 matches both -9 and -6, in line with the DTO mapping below
                    // that reports -6 as -9; any other value is compared directly.
                    if (!StringUtils.isEmpty(status+"")) {
                    	if(status==-9) {
                    		lstPredicates.add(cb.or(
									cb.equal(root.get("status"), -6),
                    				cb.equal(root.get("status"), -9)
                    				));
                    	}else {
                    		lstPredicates.add(cb.equal(root.get("status"), status));
                    	}
                    }
                    // The package type is combined with free = 0, so a resource whose organization
                    // is free never matches any pay filter value.
                    if (!StringUtils.isEmpty(pay+"")) {
                    	lstPredicates.add(
                    			cb.and(   					
                    					cb.equal(root.get("packageType"), pay),
                    					cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), 0)
                    					));
                    }
                    // A NULL replicas column counts as single node: filter 1 matches 1 or NULL,
                    // filter 2 matches any non-null value other than 1 (e.g. 4), and other filter
                    // values add no predicate.
                    if (!StringUtils.isEmpty(replicas+"")) {
                    	if(replicas == 1) {
                    		lstPredicates.add(cb.or(
                        			cb.equal(root.get("replicas"), 1),
                        			cb.isNull(root.get("replicas"))
									));
                    	}else if(replicas == 2){
                    		lstPredicates.add(cb.and(
                        			cb.notEqual(root.get("replicas"), 1),
                        			cb.isNotNull(root.get("replicas"))
									));
                    	}
                    	
                    }
                    // Both bounds are required; the dates are parsed as yyyy-MM-dd and widened
                    // from the start of the first day to the end of the second, so passing the
                    // same day twice selects that whole day. A parse error only prints the stack
                    // trace, dropping the date range while the other predicates still apply.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(
                            		root.get("createdAt"),
                            		TimeUtil.startOfDay(d.parse(createdAt)),
                            		TimeUtil.endOfDay(d.parse(updatedAt))
                            		));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            
            // getTotalElements counts every matching row, not just this page, and is reported as
            // total.
            Page<Resource> resourceList = resourceRepository.findAll(spec, pageable);
            Long total = resourceList.getTotalElements();
            for (Resource resource : resourceList.getContent()) {
            	ListResourceResponse dto =  new ListResourceResponse();
            	dto.setId(resource.getId());
            	dto.setName(resource.getName());
            	// The package is read without a null check; a resource lacking one throws here and
            	// the whole list request ends with code 1.
            	dto.setPackageName(resource.getPack().getName());
            	dto.setRemark(resource.getRemark());
            	dto.setGuid(resource.getGuid());
            	dto.setOrgName(resource.getDepartment().getOrgConfig().getOrganization().getName());
            	dto.setOrgGuid(resource.getDepartment().getOrgConfig().getOrganization().getGuid());
            	// Keeps only the text after the last slash of the image reference, e.g.
            	// registry/project/app:1.0 is shown as app:1.0; an image without a slash is shown
            	// whole because lastIndexOf returns -1 and substring starts at 0.
            	dto.setImage(resource.getImage().substring(resource.getImage().lastIndexOf("/")+1));
            	dto.setErrorMessage(resource.getErrorMessage());
            	// A NULL privileged column is shown as false.
            	dto.setPrivileged(resource.getPrivileged()==null?false:resource.getPrivileged());
            	// Builds the package summary: an optional GPU part, then CPU and memory, each
            	// label and unit coming from message keys. For example 2 GPUs, 8 cores and 32 GB
            	// give GPU:<charge item>*2<unit>,<cpu label>:8<unit>,<memory label>:32GB.
            	String config = "";
            	if(!StringUtils.isEmpty(resource.getPack().getGpu()+"")) {
    				// The GPU part only appears when gpuNum is set and positive, so a package with
    				// 0 GPUs starts directly with the CPU part.
    				if(resource.getPack().getGpuNum()!=null&&resource.getPack().getGpuNum()>0) {
    					config += "GPU:"+resource.getPack().getGpu().getChargeItem()+"*"+resource.getPack().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
    				}
    			}
    			// A slice count above 1 is shown as sharePackage, the count followed by the
    			// message text, e.g. slice 4 gives "4" plus that text; a slice of 1 leaves the
    			// field unset.
    			if(resource.getPack().getSlice() > 1) {
    				dto.setSharePackage(resource.getPack().getSlice()+messageUtil.getMessage("msg.org.share.package.error"));
    			}
    			if(resource.getPack().getCpuNum()!=null|| resource.getPack().getCpuNum()>0) {
    				config += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resource.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
    			}
    			if(resource.getPack().getMemoryNum()!=null|| resource.getPack().getMemoryNum()>0) {
    				config += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resource.getPack().getMemoryNum()+"GB";						
    			}	
    			dto.setPackageValue(config);
    			dto.setPackSlice(resource.getPack().getSlice());
    			// Everything in this block is best-effort: a failure, such as a missing department
    			// chain or a NULL packageType, is swallowed and leaves free, pay or pay_time
    			// unset, while the row itself is still listed.
    			try {
    				dto.setFree(resource.getDepartment().getOrgConfig().getOrganization().getFree());
    				if(null != dto.getFree() && 1==dto.getFree()) {
    					dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
    					dto.setPay(messageUtil.getMessage("msg.resource.pay.null"));
    				}else if(null != dto.getFree() && 0==dto.getFree()) {
    					dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
    					// Postpaid packages (packageType 1) show elapsed running time. Statuses 1,
    					// 2 and 6 measure from startedAt to now, while 3, 5 and -3 measure from
    					// startedAt to reclaimedAt. E.g. status 1 with startedAt 90 seconds ago
    					// gives second = 90 for TimeUtil.duration. Other statuses, a NULL
    					// startedAt or a negative span leave pay_time unset.
    					if(resource.getPackageType() == 1) {
    						dto.setPay(messageUtil.getMessage("msg.resource.pay.houfufei"));
    						if(null != resource.getStartedAt()) {
    							if(1==resource.getStatus()) {
    								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}else if(2==resource.getStatus()) {
    								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}else if(6==resource.getStatus()) {
    								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}else if(3==resource.getStatus()) {
    								// A NULL reclaimedAt throws here, is swallowed by the
    								// surrounding catch, and leaves pay_time unset for this row.
    								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}else if(5==resource.getStatus()) {
    								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}else if(-3==resource.getStatus()) {
    								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
    			    				if(second >= 0) {
    			    					dto.setPay_time(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
    			    				}
    							}	
    						}
    					}else if(resource.getPackageType() == 0) {
    						dto.setPay(messageUtil.getMessage("msg.resource.pay.yufufei"));
    						// Issues one query per prepaid row, so a page of n prepaid resources
    						// costs n extra queries.
    						Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);    						
    						if(latestCostTime!=null) {
    							dto.setPay_time(sdf.format(latestCostTime)+" "+messageUtil.getMessage("msg.resource.pay.expire"));
    						}else {
    							dto.setPay_time("--");
    						}
    					}
    				}
    			}catch (Exception e) {
    			}    				
    			// A status of -6 is reported as -9, so clients see a single shortage state; the
    			// label chain below reads the entity's own status, and both values map to the same
    			// label.
    			dto.setStatus(resource.getStatus());
    			if(dto.getStatus()==-6) {
    				dto.setStatus(-9);
    			}
    			// Maps each known status to a message key; a status outside this list leaves
    			// statusZh_cn unset.
    			if(resource.getStatus() == null) {
    				dto.setStatusZh_cn("--");
    			}else if(-1 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.audit.failure"));
    			}else if(0 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.to.audit"));
    			}else if(1 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.audit.success"));
    			}else if(2 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.audit"));
    			}else if(3 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.recovery"));
    			}else if(-3 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.restore.failed"));
    			}else if(-2 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.application.failure"));
    			}else if(4 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.requiring"));
    			}else if(5 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.recovering"));
    			}else if(6 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.exping"));
    			}else if(-9 == resource.getStatus()||-6 == resource.getStatus()) {
    				dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
    			}    			
    			dto.setCreated(resource.getCreatedAt());
    			dto.setReplicas(StringUtils.isEmpty(resource.getReplicas()+"")?1:resource.getReplicas());
    			// NULL or 1 replicas is labelled single node and any other count multi-node,
    			// matching the replicas filter above.
    			if(resource.getReplicas()!=null&&resource.getReplicas()!=1) {
    				dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.many"));
    			}else {
    				dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.1"));
    			}
    			// The owner is read without a null check, so a resource without a user fails the
    			// whole page with code 1.
    			dto.setCreator(resource.getUser().getName());
    			dto.setUsername(resource.getUser().getUsername());
    			dto.setPods(resource.getPods());
            	res.getList().add(dto);
            }
            // The status counts cover the caller's whole domain and ignore the other filters. Rows
            // are [status, count] pairs; key -9 sums the -6 and -9 groups and keys -3 to 6 take
            // their group's count or 0. E.g. groups (-6,2), (-9,1), (1,5) give -9=3, 1=5 and 0 for
            // every other key. The loop starts at -3, so it never overwrites key -9.
            JSONObject jsonObject = new JSONObject();
            List<Object[]> objects = resourceRepository.countGroupByStatus(domain.getId());
            Object[] o6 = objects.stream().filter(object -> object[0].toString().equals("-6")).findAny().orElse(null);
            Object[] o9 = objects.stream().filter(object -> object[0].toString().equals("-9")).findAny().orElse(null);
            jsonObject.put("-9", (o6 == null ? 0 : Integer.valueOf(o6[1].toString())) + (o9 == null ? 0 : Integer.valueOf(o9[1].toString())));
            for(int i = -3; i <=6; i ++){
                String finalI = i + "";
                Object[] obj = objects.stream().filter(object -> object[0].toString().equals(finalI)).findAny().orElse(null);
                if(obj != null){
                    jsonObject.put(finalI,obj[1]);
                } else {
                    jsonObject.put(finalI,0);
                }
            }
            res.setJsonObject(jsonObject);
            res.setPage(currentPage);
            // size carries the total page count from Spring's Page, not the requested page size.
            res.setSize((long) resourceList.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.getlist.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH+"/gpu/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前开发环境资源监控", notes = "")
    public ResultListResponse<CpuInfoResponse> getResourceGpu(
        @PathVariable("id") Long id,
        HttpServletRequest request){
        
        // Reports CPU, memory and GPU usage for each running pod of the resource. The response
        // starts at code 1 and only becomes 0 after every pod has been processed; per-pod metric
        // failures are swallowed, so a pod can be listed with some usage texts missing.
        ResultListResponse<CpuInfoResponse> res = new ResultListResponse<CpuInfoResponse>();
        res.setCode(1);
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource= resourceRepository.findOne(id);
            if(resource == null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            // Picks the cluster client configured for the resource's domain; the resource guid is
            // the namespace every call below reads from.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            // Lists all pods in the namespace; the null arguments leave every list option unset,
            // so no label or field selector is applied.
            List<V1Pod> podList = k8sFactory.coreV1Api.listNamespacedPod(resource.getGuid(), null, null, null, null, null, null, null, null, null, null).getItems();
            int index=1;
            for (V1Pod pod : podList) {
            	CpuInfoResponse info = new  CpuInfoResponse();
            	// Non-running pods are skipped before an index is assigned, so indexes stay
            	// consecutive, e.g. pods Running, Pending, Running get indexes 1 and 2.
            	if (!"Running".equals(pod.getStatus().getPhase())) {
        			continue;
        		}
            	info.setIndex(index);
            	info.setName(pod.getMetadata().getName());
            	
            	String path = "",result="";
    			String mem_limit = "";
    			String mem_used = "";
    			// Any failure in the CPU or memory queries is swallowed, and the pod is still
    			// listed without those texts.
    			try {
    				// PromQL for the 5-minute rate of CPU seconds of containers whose cgroup id
    				// ends with the pod uid, i.e. the number of cores in use.
    				path ="/api/v1/query?query=rate(container_cpu_usage_seconds_total{id=~\".*"+pod.getMetadata().getUid()+"\"}[5m])";
        			result=k8sFactory.parsePromResultReturnString(path);
        			String resultTmp="";
        			// A non-numeric result is shown as 0.00 here, but the percentage below parses
        			// result again, so such a result throws and leaves both the CPU and memory
        			// texts unset.
        			try {
        				resultTmp=String.format("%.2f", Double.valueOf(result));					
        			}catch (Exception e) {
        				resultTmp="0.00";
        			}        			
            		// Format is used cores, unit, "/", package cores, unit, then the percentage of
            		// the package, e.g. result 2.5 with cpuNum 8 gives 2.50 used of 8 and 31.25%.
            		info.setCpu_used(resultTmp+messageUtil.getMessage("msg.pricepackage.he")+"/"+resource.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+""+String.format("%.2f", Double.valueOf(result)/resource.getPack().getCpuNum()*100)+"%");
        			
        			// Memory usage and limit in bytes come from two separate queries; the text is
        			// usage/limit in human units plus the percentage, e.g. 2147483648 of
        			// 8589934592 bytes gives 25.00%. A limit of 0 makes the double division yield
        			// Infinity, which is printed as Infinity%.
        			path ="/api/v1/query?query=container_memory_usage_bytes{id=~\".*"+pod.getMetadata().getUid()+"\"}";
        			mem_used=k8sFactory.parsePromResultReturnString(path);        			
        			path ="/api/v1/query?query=container_spec_memory_limit_bytes{id=~\".*"+pod.getMetadata().getUid()+"\"}";
        			mem_limit=k8sFactory.parsePromResultReturnString(path);        			
        			info.setMemory_used(SizeConverter.BTrim.convert(Float.valueOf(mem_used))+"/"+SizeConverter.BTrim.convert(Float.valueOf(mem_limit))+" "+String.format("%.2f", Double.valueOf(mem_used)/Double.valueOf(mem_limit)*100)+"%");
				} catch (Exception e) {
				}            	
            	List<GpuInfoResponse> gpu_list = new ArrayList<GpuInfoResponse>();
            	try {
            		// GPU metrics are looked up by namespace, pod name and the pod's node.
            		// Failures are logged and the pod keeps an empty GPU list.
            		Map<String, GPUMetricModel> metrics=k8sFactory.podGpusMetrics(resource.getGuid(), info.getName(), pod.getSpec().getNodeName());
            		for (String uuid : metrics.keySet()) {
            			GpuInfoResponse ginfo = new GpuInfoResponse();
            			// The GPU label is the last dash-separated segment of the metrics key,
            			// e.g. a key a-b-c is shown as c; fan speed gets %, temperature ℃, and
            			// framebuffer is used/total converted from MB.
            			String[] split = uuid.split("-");
            			ginfo.setGpu(split[split.length-1]);
            			ginfo.setFan_speed(metrics.get(uuid).getFan_speed()+"%");
            			ginfo.setGpu_temp(metrics.get(uuid).getTemp()+"℃");
            			ginfo.setFb_used(SizeConverter.MBTrim.convert(metrics.get(uuid).getMem_used().longValue())+"/"+SizeConverter.MBTrim.convert(metrics.get(uuid).getMem_total().longValue()));
            			gpu_list.add(ginfo);
					}
				} catch (Exception e) {
					LogUtil.exception(logger, e);
				}            	
            	info.setGpus(gpu_list);
            	
            	res.getList().add(info);
            	index++;
			}
            // Code 0 is also returned with an empty list when the namespace has no running pods.
            res.setCode(0);
        } catch (Exception e) {
            res.setCode(1);
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.monitor.error"));
        }
        return res;
    	
    }
    
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH+"/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前AI开发环境信息", notes = "")
    public ResultListResponse<GetResourceResponse> getResource(
        @PathVariable("id") Long id,
    	HttpServletRequest request){
        
        // Assembles the detail view of one resource: ownership, status, billing and package
        // summary from the database, then pods, nodes, mounted storage, service ports and GPU ids
        // from the cluster. Each cluster part sits in its own try block, so a failing call leaves
        // only that part empty and the response still has code 0.
        ResultListResponse<GetResourceResponse> res = new ResultListResponse<GetResourceResponse>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource= resourceRepository.findOne(id);
            if(resource == null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            GetResourceResponse dto = new GetResourceResponse();
            // A missing department chain leaves the team fields unset instead of failing the
            // request.
            try {
            	dto.setTeam(resource.getDepartment().getName());
            	dto.setTeamGuid(resource.getDepartment().getGuid());
            	dto.setTeamId(resource.getDepartment().getId());
            }catch (Exception e) {
			}
            dto.setReplicas(StringUtils.isEmpty(resource.getReplicas()+"")?1:resource.getReplicas());
			if(resource.getReplicas()!=null&&resource.getReplicas()!=1) {
				dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.many"));
			}else {
				dto.setReplicasZh_cn(messageUtil.getMessage("msg.resource.replicas.1"));
			}
            try {
            	dto.setOrgId(resource.getDepartment().getOrgConfig().getOrganization().getId());
            	dto.setOrgGuid(resource.getDepartment().getOrgConfig().getOrganization().getGuid());
            	dto.setOrgName(resource.getDepartment().getOrgConfig().getOrganization().getName());
            }catch (Exception e) {
			}
            
            // Shown as "name-username"; the user is read without a null check.
            dto.setUserName(resource.getUser().getName()+"-"+resource.getUser().getUsername());
            dto.setUserGuid(resource.getUser().getGuid());
            dto.setUserId(resource.getUser().getId());
            dto.setResourceId(resource.getId());
            dto.setResourceName(resource.getName());
            dto.setResourceGuid(resource.getGuid());
            // Same -6 to -9 folding and status label mapping as in listResource.
            dto.setStatus(resource.getStatus());
            if(dto.getStatus()==-6) {
    			dto.setStatus(-9);
    		}
            if(resource.getStatus() == null) {
				dto.setStatusZh_cn("--");
			}else if(-1 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.audit.failure"));
			}else if(0 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.to.audit"));
			}else if(1 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.audit.success"));
			}else if(2 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.expansion.audit"));
			}else if(3 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.recovery"));
			}else if(-3 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.restore.failed"));
			}else if(-2 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.application.failure"));
			}else if(4 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.requiring"));
			}else if(5 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.recovering"));
			}else if(6 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.exping"));
			}else if(-9 == resource.getStatus()||-6 == resource.getStatus()) {
				dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
			}
            dto.setImage(resource.getImage().substring(resource.getImage().lastIndexOf("/")+1));
            // Billing text follows listResource, except that the elapsed time or expiry goes into
            // runningTime, and any failure in this block only leaves those fields unset.
            try {
            	dto.setFree(resource.getDepartment().getOrgConfig().getOrganization().getFree());
            	
            	if(null != dto.getFree() && 1==dto.getFree()) {
            		dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
					dto.setPay(messageUtil.getMessage("msg.resource.pay.null"));
				}else if(null != dto.getFree() && 0==dto.getFree()) {
					dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
					if(resource.getPackageType() == 1) {
						dto.setPay(messageUtil.getMessage("msg.resource.pay.houfufei"));					
						if(resource.getStartedAt() != null) {
							if(1==resource.getStatus()) {
								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}else if(2==resource.getStatus()) {
								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}else if(6==resource.getStatus()) {
								long second = (System.currentTimeMillis()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}else if(3==resource.getStatus()) {
								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}else if(5==resource.getStatus()) {
								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}else if(-3==resource.getStatus()) {
								long second = (resource.getReclaimedAt().getTime()-resource.getStartedAt().getTime())/1000;
			    				if(second >= 0) {
			    					dto.setRunningTime(messageUtil.getMessage("msg.resource.pay.already.running")+TimeUtil.duration(second));
			    				}
							}							
						}
					}else if(resource.getPackageType() == 0) {
						dto.setPay(messageUtil.getMessage("msg.resource.pay.yufufei"));
						Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
						if(latestCostTime!=null) {
							dto.setRunningTime(sdf.format(latestCostTime)+messageUtil.getMessage("msg.resource.pay.expire"));
						}else {
							dto.setRunningTime("--");
						}					
					}
				}
            	// Cost is shown for every package type other than prepaid, free organizations
            	// included: package cost times replica count with four decimals, e.g. cost 1.5
            	// with 4 replicas gives 6.0000 plus the cost unit text.
            	if(resource.getPackageType() != 0) {
            		PricePackage pack = resource.getPack();
                	int instance = StringUtils.isEmpty(resource.getReplicas()+"")?1:resource.getReplicas();  	
                	dto.setCost(new DecimalFormat("0.0000").format(pack.getCost()*instance)+messageUtil.getMessage("msg.pricepackage.cost"));
            	}            	
            }catch (Exception e) {
			}
            dto.setCreated(resource.getCreatedAt());
            if (!StringUtils.isEmpty(resource.getAuditedAt()+"")) {
            	dto.setAuditTime(resource.getAuditedAt());
            }else {
            	dto.setAuditTime(resource.getCreatedAt());
            }
            dto.setStartTime(resource.getStartedAt());
            dto.setReclaimedTime(resource.getReclaimedAt());
            dto.setPackageName(resource.getPack().getName());
            
            // Same package summary as in listResource, built from the current package.
            String config = "";
			if(!StringUtils.isEmpty(resource.getPack().getGpu()+"")) {
				if(resource.getPack().getGpuNum()!=null&&resource.getPack().getGpuNum()>0) {
					config += "GPU:"+resource.getPack().getGpu().getChargeItem()+"*"+resource.getPack().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
				}
			}
			if(resource.getPack().getSlice() > 1) {
				dto.setSharePackage(resource.getPack().getSlice()+messageUtil.getMessage("msg.org.share.package.error"));
			}
			if(resource.getPack().getCpuNum()!=null|| resource.getPack().getCpuNum()>0) {
				config += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resource.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
			}
			if(resource.getPack().getMemoryNum()!=null|| resource.getPack().getMemoryNum()>0) {
				config += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resource.getPack().getMemoryNum()+"GB";						
			}	           
            dto.setPackageValue(config);
            dto.setPackSlice(resource.getPack().getSlice());
            
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            //资源引擎及pod            
    		try {
    			// For each pod, the engine whose intranet IP equals the pod's host IP is added to
    			// engineList; nothing removes duplicates, so two pods on one node list that engine
    			// twice.
    			V1PodList pods = k8sFactory.coreV1Api.listNamespacedPod(resource.getGuid(), null, null, null, null, null, null, null, null, null, null);
    			List<Map<String,String>> engList = new ArrayList<Map<String,String>>();
    			List<Map<String,String>> podList = new ArrayList<Map<String,String>>();
    			for (V1Pod pod : pods.getItems()) {
    				K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(pod.getStatus().getHostIP());
    				if(eng!=null) {
    					Map<String,String> e = new HashMap<String,String>();
    					e.put("engineId", eng.getGuid());
    					e.put("engineName", eng.getNode());
    					// An engine without a public IP shows only its intranet IP with the
    					// internal label; otherwise it shows public (external) / intranet
    					// (internal).
    					if(StringUtils.isEmpty(eng.getIp())) {
    						e.put("ip", eng.getIntranetIp() + "(" + (messageUtil.getMessage("msg.engine.ip.type.internal")) + ")");
    					}else {
    						e.put("ip", eng.getIp() + "(" + (messageUtil.getMessage("msg.engine.ip.type.external")) + ")" + "/" + eng.getIntranetIp() + "(" + (messageUtil.getMessage("msg.engine.ip.type.internal")) + ")");
    						
    					}    					
    					engList.add(e);
    				}
    				
    				Map<String,String> p = new HashMap<String,String>();
    				p.put("podName", pod.getMetadata().getName());
    				p.put("ip", pod.getStatus().getPodIP());
    				Map<String,String> label = pod.getMetadata().getLabels();
    				// A lone pod is always master; with several pods, only those labelled
    				// master=true are master and the rest are node. A pod without labels then
    				// makes label null, and the exception drops both the engine and the pod lists.
    				if(pods.getItems().size()==1) {
    					p.put("type", "master");
    				}else {
    					if(label.containsKey("master")&&label.get("master").equals("true")) {
        					p.put("type", "master");
        				}else {
        					p.put("type", "node");
        				}
    				}    				
    				podList.add(p);
    			}
    			dto.setEngineList(engList);
    			dto.setPodList(podList);			
    		}catch (Exception e) {
            }
    		//分配存储         
            List<Map<String, Object>> listStorage = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> list_ceph_Storage = new ArrayList<Map<String, Object>>();
    		try {    			
    			for (ResourceStorage st : resource.getStorages()) {
    				Map<String, Object> map = new HashMap<String, Object>();
    				map.put("name", st.getStorage().getName());
    				map.put("path", st.getPath());
    				if(st.getStorage().getType() == 2) {
    					map.put("id", st.getStorage().getId());
    					try {
							// The monitor host is the monitors parameter of the sc-ceph storage
							// class up to its first colon, e.g. host:6789,host2:6789 gives host.
							// Capacity is set inside the same try, so a failed storage class read
							// also omits it.
							V1StorageClass sc = k8sFactory.storageV1Api.readStorageClass("sc-ceph", null);
    						map.put("intranetIp", sc.getParameters().get("monitors").split(":")[0]);
    						K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(sc.getParameters().get("monitors").split(":")[0]);
    						if(eng != null) {
    							map.put("ip", eng.getIp());
    						}
    						map.put("capacity", st.getStorage().getCapacity() + "GB");
						} catch (Exception e) {
						}    					
    					try {
    						// Sums type 2 payments for this storage and its owner; a NULL sum (no
    						// payments) is shown as 0.0000元.
    						Double money = paymentRepository.sumByResourceIdAndTypeAndUser(st.getStorage().getId(),2,st.getStorage().getUser());
    						if(money != null) {
    							map.put("money", new DecimalFormat("0.0000").format(money)+"元");
    						}else {
    							map.put("money", "0.0000元");
    						}							
						} catch (Exception e) {
						}
    					try {
    						// Uses the first non-deleted type 4 price of the storage's domain,
    						// multiplied by 60 for the per GB-hour text, e.g. a stored 0.5 shows
    						// 30.0; with no price row the key is omitted.
    						List<Price> price = priceRepository.findByTypeAndDomainAndDeleted(4, st.getStorage().getDomain(), 0);
    						if(price != null && !price.isEmpty()) {
    							map.put("price", price.get(0).getPrice()*60+"元/(GB·小时)");
    						}
						} catch (Exception e) {
						}   
    					list_ceph_Storage.add(map);
    				}else {
    					try {
    						// The endpoints object ep-<storage guid> in the resource namespace
    						// gives the intranet IP as the first address of its first subset; the
    						// public IP is added when an engine has that intranet IP.
    						V1Endpoints ep = k8sFactory.coreV1Api.readNamespacedEndpoints("ep-"+st.getStorage().getGuid(), resource.getGuid(), null);
    						if(ep != null) {
    							map.put("intranetIp", ep.getSubsets().get(0).getAddresses().get(0).getIp());
        						K8sEngine eng = k8sEngineRepository.findTopByIntranetIp(ep.getSubsets().get(0).getAddresses().get(0).getIp());
        						if(eng != null) {
        							map.put("ip", eng.getIp());
        						}
    						}    						
						} catch (Exception e) {
						}
    					listStorage.add(map);
    				}
    			}
    		}catch (Exception e) {
    		}
    		dto.setStorage(listStorage);
    		dto.setCeph_storage(list_ceph_Storage);
    		
    		//端口
    		List<Map<String, String>> listPort = new ArrayList<Map<String, String>>();
    		// master ends as the value of the last domain config entry named ai.service.address
    		// and stays empty when there is none; it is used for the ssh and Jupyter texts and for
    		// address even if the service read below fails.
    		String master =  "";
    		try {
    			for (DomainConfigValue val : resource.getDomain().getDomainConfigValues()) {
					if("ai.service.address".equals(val.getKey().getName())) {
						master = val.getValue();
					}
				}
    			V1Service svc = k8sFactory.coreV1Api.readNamespacedService(
        		        SERVICE_NAME, 
        		        resource.getGuid(),
        		        null);
        		if(svc!=null) {
        			// Port 22 or a port named ssh becomes the ssh command on its nodePort, e.g.
        			// nodePort 30022 gives ssh root@<master> -p 30022; port 8888 or a port named
        			// jupyter becomes the Jupyter URL; every other port is listed with its name,
        			// port and nodePort.
        			for (V1ServicePort port : svc.getSpec().getPorts()) {
        				if(port.getPort()==22||("ssh").equalsIgnoreCase(port.getName())) {
        					dto.setSsh("ssh root@"+master+" -p "+port.getNodePort());
        				}else if(port.getPort()==8888||("jupyter").equalsIgnoreCase(port.getName())) {
        					dto.setJupyter("http://"+master+":"+port.getNodePort());
        				}else {
        					Map<String, String> map = new HashMap<String, String>();
            				map.put("name", port.getName());
            				map.put("port", port.getPort()+"");
            				map.put("nodePort", port.getNodePort()+"");
            				listPort.add(map);
        				}        				
					}
        		}
    		}catch (Exception e) {
    		}    		
    		dto.setPort(listPort);
    		//密码
    		dto.setPwd(EncodeUtil.rawInput(resource.getPassword()));
    		dto.setAddress("http://"+master);
    		Map<String, String> map = new HashMap<String, String>();
    		Map<String, String> tmp_map = new HashMap<String, String>();
    		//gpu
    		try {
    			// Collects the distinct acc_id labels of the GPU memory series in the namespace,
    			// using map as a set. Each id is then keyed by its first dash segment plus a
    			// counter, with its last segment as the value, e.g. x-y-z as the first id gives x1
    			// -> z. HashMap order is unspecified, so the numbering may differ between calls.
    			String parm = "container_accelerator_memory_total_bytes{namespace='"+resource.getGuid()+"'}";
    			JSONArray gpus = k8sFactory.parsePromResult("/api/v1/query?query=" + parm);
    			Iterator<Object> gpu_it = gpus.iterator();
    			while (gpu_it.hasNext()) {
    				JSONObject obj = (JSONObject) gpu_it.next();
    				String tmp_s = obj.getJSONObject("metric").getString("acc_id");
    				map.put(tmp_s, tmp_s);
    			}
			}catch (Exception e) {
			}
    		int index = 1;
    		for (String key : map.keySet()) {
    			String[] split = key.split("-");
    			tmp_map.put(split[0]+index, split[split.length-1]);
    			index++;
			}
    		dto.setGpuMaps(tmp_map);
    		dto.setRemark(resource.getRemark());
    		res.getList().add(dto);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.get.error"));
        }
        return res;
    }
    
    /**
     * 获取列表
     * */
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH+"/expansion", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前AI训练扩容记录", notes = "")
    @ApiImplicitParams({
    	@ApiImplicitParam(name = "id",value = "资源编号", required = true, dataType = "Long"),
    	@ApiImplicitParam(name = "currentPage",value = "页码",required = true,dataType = "Integer"),
    	@ApiImplicitParam(name = "pagesize",value = "页码大小",required = false,dataType = "Integer")})
    public ResultListResponse<ListResourceExpansionResponse> listResourceExpansion(
    		@RequestParam(required = true) Long id,
    		@RequestParam(required = true, defaultValue = "1") Integer currentPage,
    		@RequestParam(required = false, defaultValue = "10") final Integer pagesize,
    		HttpServletRequest request) {
    	// Pages the expansion records of one resource, newest first, each with old and new package
    	// summaries and a status label. The resource lookup only confirms existence; the query
    	// itself filters by the id.
    	ResultListResponse<ListResourceExpansionResponse> res = new ResultListResponse<ListResourceExpansionResponse>();
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource= resourceRepository.findOne(id);
            if(resource == null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            Sort sort = Sort.by(Sort.Direction.DESC,"createdAt");
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Specification<ResourceExpansion> spec = new Specification<ResourceExpansion>() {
                @Override
                public Predicate toPredicate(Root<ResourceExpansion> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();                    
                    lstPredicates.add(cb.equal(root.get("resource").get("id"), id));                    
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };            
            Page<ResourceExpansion> list = resourceExpansionRepository.findAll(spec, pageable);
            Long total = list.getTotalElements();
            for (ResourceExpansion resourceExpansion : list.getContent()) {
            	ListResourceExpansionResponse dto =  new ListResourceExpansionResponse();
            	dto.setPackageOldName(resourceExpansion.getPackOld().getName());
            	String configOld = "";
            	if(!StringUtils.isEmpty(resourceExpansion.getPackOld().getGpu()+"")) {
    				if(resourceExpansion.getPackOld().getGpuNum()!=null&&resourceExpansion.getPackOld().getGpuNum()>0) {
    					configOld += "GPU:"+resourceExpansion.getPackOld().getGpu().getChargeItem()+"*"+resourceExpansion.getPackOld().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
    				}
    			}    			
    			if(resourceExpansion.getPackOld().getCpuNum()!=null|| resourceExpansion.getPackOld().getCpuNum()>0) {
    				configOld += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resourceExpansion.getPackOld().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
    			}
    			if(resourceExpansion.getPackOld().getMemoryNum()!=null|| resourceExpansion.getPackOld().getMemoryNum()>0) {
    				configOld += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resourceExpansion.getPackOld().getMemoryNum()+"GB";						
    			}
    			dto.setPackageOldValue(configOld);
    			dto.setPackageNewName(resourceExpansion.getPackNew().getName());
    			String configNew = "";
            	if(!StringUtils.isEmpty(resourceExpansion.getPackNew().getGpu()+"")) {
    				if(resourceExpansion.getPackNew().getGpuNum()!=null&&resourceExpansion.getPackNew().getGpuNum()>0) {
    					configNew += "GPU:"+resourceExpansion.getPackNew().getGpu().getChargeItem()+"*"+resourceExpansion.getPackNew().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
    				}
    			}
    			if(resourceExpansion.getPackNew().getCpuNum()!=null|| resourceExpansion.getPackNew().getCpuNum()>0) {
    				configNew += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resourceExpansion.getPackNew().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
    			}
    			if(resourceExpansion.getPackNew().getMemoryNum()!=null|| resourceExpansion.getPackNew().getMemoryNum()>0) {
    				configNew += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resourceExpansion.getPackNew().getMemoryNum()+"GB";						
    			}
    			dto.setPackageNewValue(configNew);
            	// The shown time is updatedAt when set, otherwise createdAt.
            	if(null == resourceExpansion.getUpdatedAt()) {
            		dto.setCreatedAt(resourceExpansion.getCreatedAt());
            	}else {
            		dto.setCreatedAt(resourceExpansion.getUpdatedAt());
            	}            	
            	dto.setRemark(resourceExpansion.getRemark());
            	dto.setStatus(resourceExpansion.getStatus());
            	// Only expansion statuses -2, -1, 0 and 1 get a label; other values leave
            	// statusZh_cn unset.
            	if(null != resourceExpansion.getStatus() && -2 == resourceExpansion.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.failure"));
				}else if(null != resourceExpansion.getStatus() && -1 == resourceExpansion.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.audit.not.pass"));
				}else if(null != resourceExpansion.getStatus() && 0 == resourceExpansion.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.pending"));
				}else if(null != resourceExpansion.getStatus() && 1 == resourceExpansion.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.resource.expansion.kuosuorongchenggong"));
				}				
            	res.getList().add(dto);
            }           
            res.setPage(currentPage);
            // Page count by ceiling division, e.g. total 25 with pagesize 10 gives 2 + 1 = 3.
            res.setSize(total/pagesize+((total%pagesize)>0?1:0));
            res.setTotal(total);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.expansion.get.error"));
        }
        return res;
    }
    //===========================接口操作===================================
    @RequiresPermissions("user:auditresource")
    @RequestMapping(value = BASE_PATH+"/audit", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "审核AI环境", notes = "")
    public ResultResponse auditResource(
    		@RequestBody AuditResourceRequest auditResourceRequestDto,
    		HttpServletRequest request) throws Exception{
        // Approves (request status 0) or rejects (any other value) a resource waiting for audit.
        // Approval checks balance, quotas, ceph capacity and image, may preempt other resources,
        // sets status 4 and creates the workload; rejection needs a remark and sets status -1.
        // Both outcomes notify the owner and record before/after snapshots. Validation failures
        // return code 3, and unexpected exceptions rethrow so the transaction rolls back.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // The menu, content, param, content_details_before/after and result attributes are filled
        // in as the method progresses, so an early return leaves only those already set.
        request.setAttribute("menu", "user:auditresource");
        try {
            if(StringUtils.isEmpty(auditResourceRequestDto.getId()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            if(StringUtils.isEmpty(auditResourceRequestDto.getStatus()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.status.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(auditResourceRequestDto.getId());
            if(resource==null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.audit");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            // Only statuses 0 and -1 can be audited, so a resource rejected earlier (-1) can still
            // be approved later.
            if(resource.getStatus()!=0&&resource.getStatus()!=-1){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.audit"));
                return res;
            }
            //通过
            if(0==auditResourceRequestDto.getStatus()){
                OrgConfigDepartment dep = resource.getDepartment();
                PricePackage pack = resource.getPack();
                User user = resource.getUser();
                Domain domain = resource.getDomain();
                Organization org = dep.getOrgConfig().getOrganization();
                
            	// Balance is only checked for a priced package in an organization whose free flag
            	// is not 1 (NULL included). A NULL or negative sum of type 0 balances fails, while
            	// exactly 0 passes. This throw happens outside the validation try below, so it
            	// reaches the outer catch and surfaces as the generic audit error with a rollback.
            	if(pack.getCost() > 0 && (null == org.getFree() || org.getFree() != 1)) {
                	Double balance  = balancesRepository.sumBalance(org, 0);
                	if(null == balance || balance < 0) {
                		throw new MessageCodeException(resource.getName(), null, "msg.org.balance.insufficient");
                	}
                }
            	// Reads the resource priority from the owner's priority JSON, or 0 when the user
            	// has none.
            	Integer priority = priorityResource(user);
            	ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(resource.getDomain()).organization(org).department(dep).user(user).audit(true).name(resource.getName())
    					.pack(pack).replica(resource.getReplicas()).priority(priority).operate("operate").build();
            	// Runs the checks in order: organization quota, department quota, ceph capacity,
            	// image. The first MessageCodeException stops the chain and returns code 3 with
            	// the text of its message key.
            	try {
            		//校验机构资源数量和优先级        
    				resourceService.checkOrgQuota(identityDto,org);
    				//校验团队资源数量和优先级
    				resourceService.checkDepQuota(resource.getPackageType(), identityDto);
    				// Sums the capacity of every type 2 storage, e.g. 10 and 20 give 30; a total
    				// of 0 passes null so checkCephStorage receives no capacity request.
    				CephRequest cephStorage = new CephRequest();
    				Integer cephCapacity = 0;
    				for (ResourceStorage storage : resource.getStorages()) {
    					if (storage.getStorage().getType() == 2) {
    						cephCapacity += storage.getStorage().getCapacity();
    					}
    				}
    				if (cephCapacity == 0) {
    					cephStorage = null;
    				} else {
    					cephStorage.setCapacity(cephCapacity);
    				}    				
    				resourceService.checkCephStorage( identityDto, cephStorage);
    				// The image must look like <harbor domain>/<repository>:<tag>; removing the
    				// domain and its slash, then splitting on ':' gives repository and tag, e.g.
    				// <domain>/proj/app:1.0 gives proj/app and 1.0. An image without a tag throws
    				// ArrayIndexOutOfBoundsException, which reaches the outer catch.
    				String harborDomain = FactoryCollection.harborDomain(resource.getDomain().getId());
    				String image = "";
    				image = resource.getImage();
    				image = image.substring(harborDomain.length()+1);
    				String[] images = image.split(":");
    				String repository = images[0];
    				String tag = images[1];
    				resourceService.checkImage(identityDto, repository, tag, domain.getId());
        		}catch (MessageCodeException e) {
        			res.setCode(3);
                    res.setMessage(messageUtil.getMessage(e.getCode()));
                    return res;
				}
                //判断机构队列和团队队列资源是否充足
    			try {
    				commonService.judgeResource(identityDto);      			
    				List<Resource> reclaims = resourceService.judgeSysResource(identityDto);
    				if(null != reclaims) {
    					resourceService.doPreempt(reclaims,FactoryCollection.k8sFactory(domain.getId()));
    				}
    			}catch (MessageJsonException e) {
    				// MessageJsonException args are joined into one message argument, with args
    				// starting with msg translated and others appended verbatim, e.g. ["msg.a",
    				// "2"] becomes the text of msg.a followed by 2.
    				res.setCode(3);
    				StringBuilder sb = new StringBuilder(8);
    				for(String arg : e.getArgs()) {
    					if(arg.startsWith("msg")) {
    						sb.append(messageUtil.getMessage(arg));
    					}else {
    						sb.append(arg);
    					}
    				}
    				res.setMessage(messageUtil.getMessage(e.getCode(),new String[] {sb.toString()}));
                	return res;
				} 
    			// Status becomes 4 before doCreate runs; if doCreate throws, the outer catch
    			// rethrows and the rollback also undoes this status.
    			resource.setStatus(4);              
    			resourceService.doCreate(resource);    
    			
    			// Notification is best-effort: any failure, such as a missing config row or
    			// template, is swallowed so the approval still stands. A Notice with SMS and email
    			// content is only queued when NOTICE_SEND_USER is non-empty, its comma-separated
    			// values becoming the sendType JSON array.
    			try {
    				String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
    				SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
    				String accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue();
    				
    				Map<String, Object> contentMap = new HashMap<>();
    				Map<String, Object> smsMap = new HashMap<>();
					TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId, "resource_audit_pass",0);    				
    				smsMap.put("templateCode", smsTemplateCode.getTemplateCode());
    				Map<String, Object> smsParams = new HashMap<>();
    				smsParams.put("resourceName",resource.getName());
    				smsMap.put("param", smsParams);
    				contentMap.put("phone", smsMap);
    				
    				Map<String, Object> emailMap = new HashMap<>();
    				emailMap.put("templateName", "resource_audit_pass");
    				Map<String, Object> emailParams = new HashMap<>();
    				emailParams.put("resourcename",resource.getName());
    				emailMap.put("param", emailParams);
    				contentMap.put("email", emailMap);
    				
        			if(!StringUtils.isEmpty(sendUser)) {
        				Notice notice = new Notice();
    					List<String> list = Arrays.asList(sendUser.split(","));
    					notice.setSendType(net.sf.json.JSONArray.fromObject(list).toString());
    					notice.setSendContent(net.sf.json.JSONObject.fromObject(contentMap).toString());
    					notice.setUser(resource.getUser());
    					notice.setName(resource.getName());
    					notice.setSendTimes(1);
    					notice.setEmail(resource.getUser().getEmail());
    					notice.setPhone(resource.getUser().getPhone());
    					notice.setSendComplete(0);
    					notice.setCreatedAt(new Date());
    					noticeService.notice(notice);
        			}
        			
        			TemplateSms template = templateSmsRepository.findTemplateContentByCode(smsTemplateCode.getTemplateCode());
    				String content = template.getTemplateContent();
    				// Renders the SMS template: removes "${" and "}", replaces ##platform## with
    				// the PLATFORM value, then replaces each parameter name with its value, e.g.
    				// "${resourceName}" becomes the resource name. replaceAll reads the key as a
    				// regex and the value as a replacement, so a $ or \ in a name throws and the
    				// push is skipped.
    				content = content.replaceAll("\\$\\{", "").replaceAll("\\}","").replaceAll("##platform##",platform.getConfigValue());
    				for (String key : smsParams.keySet()) {
        				content = content.replaceAll(key, smsParams.get(key)+"");
        			}
    				asyncPayService.saveAccountNoticePushNew(content,template.getRemark(),resource.getUser().getOrganization());
    			}catch (Exception e) {
    				
    			}    			
			}else {
	    		// A rejection needs a non-empty remark; it is stored on the resource and also sent
	    		// to the owner as the reason.
	    		if(StringUtils.isEmpty(auditResourceRequestDto.getRemark())){
	                res.setCode(3);
	                res.setMessage(messageUtil.getMessage("msg.user.remark.error"));
	                return res;
	            }	    		
	    		resource.setRemark(auditResourceRequestDto.getRemark());
	    		resource.setStatus(-1);	
	    		try {
	    			String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
    				SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
    				String accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue();
    				
    				Map<String, Object> contentMap = new HashMap<>();
    				Map<String, Object> smsMap = new HashMap<>();
					TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId, "resource_audit_fail",0);    				
    				smsMap.put("templateCode", smsTemplateCode.getTemplateCode());
    				Map<String, Object> smsParams = new HashMap<>();
    				smsParams.put("resourceName",resource.getName());
    				smsParams.put("reason",auditResourceRequestDto.getRemark());
    				smsMap.put("param", smsParams);
    				contentMap.put("phone", smsMap);
    				
    				Map<String, Object> emailMap = new HashMap<>();
    				emailMap.put("templateName", "resource_audit_fail");
    				Map<String, Object> emailParams = new HashMap<>();
    				emailParams.put("resourcename",resource.getName());
    				emailParams.put("remark",auditResourceRequestDto.getRemark());
    				emailMap.put("param", emailParams);
    				contentMap.put("email", emailMap);
    				
        			if(!StringUtils.isEmpty(sendUser)) {
        				Notice notice = new Notice();
    					List<String> list = Arrays.asList(sendUser.split(","));
    					notice.setSendType(net.sf.json.JSONArray.fromObject(list).toString());
    					notice.setSendContent(net.sf.json.JSONObject.fromObject(contentMap).toString());
    					notice.setUser(resource.getUser());
    					notice.setName(resource.getName());
    					notice.setSendTimes(1);
    					notice.setEmail(resource.getUser().getEmail());
    					notice.setPhone(resource.getUser().getPhone());
    					notice.setSendComplete(0);
    					notice.setCreatedAt(new Date());
    					noticeService.notice(notice);
        			}
        			
        			TemplateSms template = templateSmsRepository.findTemplateContentByCode(smsTemplateCode.getTemplateCode());
    				String content = template.getTemplateContent();
    				content = content.replaceAll("\\$\\{", "").replaceAll("\\}","").replaceAll("##platform##",platform.getConfigValue());
    				for (String key : smsParams.keySet()) {
        				content = content.replaceAll(key, smsParams.get(key)+"");
        			}
    				asyncPayService.saveAccountNoticePushNew(content,template.getRemark(),resource.getUser().getOrganization());
    			}catch (Exception e) {
    				
    			}
	    	}
	    	resource.setAuditedAt(new Date());
	    	// Both maps are built from the already-updated entity; the before map's status is
	    	// overwritten with the wait-audit key and both password entries with a fixed mask, so
	    	// the log shows the transition without the stored password.
	    	Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
	    	Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
	    	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.wait.audit]]");
	    	mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
	    	mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
	    	if(0==auditResourceRequestDto.getStatus()){
	    		mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.requiring]]");
	    	}else {
	    		mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.audit.not.pass]]");
	    	}
	    	// Strips the braces from Map.toString, e.g. {a=1, b=2} becomes a=1, b=2.
	    	request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
	    	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
	    	request.setAttribute("result", "true");
	    	res.setCode(0);
	    	// A missing username attribute throws before updatedAt is set and is swallowed,
	    	// leaving both fields unchanged; an empty username sets updater to null.
	    	try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.audit.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.audit.error"));
        }
        return res;

    }
    
    @RequiresPermissions("user:resetresourcepwd")
    @RequestMapping(value = BASE_PATH+"/password", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "重置密码", notes = "")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long"),
        @ApiImplicitParam(name = "pwd",value = "新密码",required = true,dataType = "Integer")})
    public ResultResponse resetResourcePwd(@RequestBody ResetResourcePwdRequest req,  HttpServletRequest request) throws Exception{
        // Stores the new password Base64-encoded and applies it to the running environment. Images
        // whose reference contains matlab get it through the PASSWORD env var of the deployment
        // and a pod restart; other images get it by a shell command run in the first pod. Any
        // failure, including a refused password, rethrows so the stored password rolls back.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:resetresourcepwd");
        // Declared outside the try so that the finally block can destroy the exec process on every
        // path.
        Process proc = null;
        try {
            if(StringUtils.isEmpty(req.getId()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(req.getId());
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.reset.pwd");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            
            // The before snapshot is taken before the password field changes.
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
        	
        	resource.setPassword(EncodeUtil.encodeBase64(req.getPwd().getBytes(StandardCharsets.UTF_8)));
     		//matlab环境
    		if (resource.getImage().contains("matlab")) {
    			// Matlab passwords need at least 6 characters and no %, e.g. abc12 is refused. The
    			// refusal throws into the outer catch, so it surfaces as the generic reset error
    			// and the encoded password set above is rolled back.
    			if(req.getPwd().length()<6||req.getPwd().contains("%")) {
    				throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.resource.password.invalid");
    			}
	    		AppsV1Api appsV1Api = k8sFactory.appsV1Api;
	    		V1Deployment deployment = appsV1Api.readNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), null);	    		
	    		if(null != deployment){
	    			// Only the first container's env is edited; without a PASSWORD variable
	    			// nothing changes, but the deployment is still replaced and its pods deleted.
	    			List<V1EnvVar> env = deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getEnv();
	    			for (V1EnvVar var : env) {
						if("PASSWORD".equals(var.getName())) {
							var.setValue(req.getPwd());
						}
					}
	    			appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), deployment, null, null, null, null);
	    			// Deleting the pods makes the deployment start new ones with the updated env;
	    			// status 5 is stored on the resource meanwhile.
	    			resource.setStatus(5);  
	    			k8sFactory.deletePods(resource.getGuid());
	    		}  		
			}else{
				//其他环境
	            List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
	    		// Only the first pod is used, and only when it is Running; otherwise the stored
	    		// password changes while the environment keeps the old one.
	    		if(!podList.isEmpty() && "Running".equals(podList.get(0).getStatus().getPhase())) {
	        		// Both uses of the password go through shellQuote, so spaces, ; or $ reach
	        		// bash as part of one word; the command exports JUPYTER_PWD, sets root's
	        		// password with chpasswd and runs notebook restart.
	        		String[] cmd = { "bash", "-c", "export JUPYTER_PWD="+shellQuote(req.getPwd())+" && echo root:"+shellQuote(req.getPwd())+" | chpasswd && notebook restart" };   
	        		try {
	        			// The process is destroyed in finally right after exec returns; nothing
	        			// here waits for the command or reads its output.
	        			proc = (new Exec(k8sFactory.client)).exec(podList.get(0), cmd, true, true);
	        		}finally {
	        			if(null != proc) {
	            			proc.destroy();
	            		}
	        		}
	        	}   		
			}
    		String pwd = "*************************************";
        	Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
        	// (int)(1 + Math.random() * 10) gives 1 to 10, e.g. 0.37 gives 4, so each snapshot
        	// shows a random number of asterisks unrelated to the real password length.
        	mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", pwd.substring(0,(int) (1 + Math.random() * (10 - 1 + 1))));
        	mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", pwd.substring(0,(int) (1 + Math.random() * (10 - 1 + 1))));
        	request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	res.setCode(0);
        	request.setAttribute("result", "true");
        	try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.reset.pwd.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.reset.pwd.error"));
        }finally {
        	if(null != proc) {
    			proc.destroy();
    		}
        }
        return res;
    }
    
    /** Wraps a value in single quotes so bash treats it as one literal word. */
    private static String shellQuote(String value) {
    	// Each embedded quote becomes '\'' (close, escaped quote, reopen), e.g. it's becomes
    	// 'it'\''s'; a null value throws NullPointerException.
    	return "'" + value.replace("'", "'\\''") + "'";
    }
    
    @RequiresPermissions("user:reclaimresource")
    @RequestMapping(value = BASE_PATH+"/reclaim/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "回收环境", notes = "")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long") })
    public ResultResponse reclaimResource(
    		@PathVariable("id") Long id,
    		HttpServletRequest request) throws Exception{
        // Tears the environment down through doReclaim, then sets status 3 and reclaimedAt, puts a
        // linked MLab project back to status 0, and stops billing by closing open type 0 materials
        // of packageType 2 and open durations of refer type 0. A doReclaim failure stops before
        // any state change and rethrows.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:resetresourcepwd");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.reclaim");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
            // Only statuses 1 and 2 get a label in the before snapshot; other statuses keep the
            // value produced by changeValueToMap.
            if(resource.getStatus() == 1){
            	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.audit.success]]");
            }else if(resource.getStatus() == 2){
            	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.modelservice.expansion.audit]]");
            }
            request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            //回收环境
            resourceService.doReclaim(k8sFactory,resource);
            //修状态
            resource.setStatus(3);
            resource.setReclaimedAt(new Date());
            if(null!=resource.getMLabProject()) {
            	MLabProject mlab = resource.getMLabProject();
            	mlab.setStatus(0);
            }
            // Among the open type 0 materials only those with packageType 2 are closed; the rest
            // keep a NULL lastedAt.
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
    		if(null != materials) {
    			for (Materials material : materials) {
    				if(!StringUtils.isEmpty(material.getPackageType()+"")&&2==material.getPackageType()) {
    					material.setLastedAt(new Date());
    				}
            	}
    		}
    		// Every still-open duration of this resource gets the current time as its end.
    		List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),0);
    		if(durations!=null) {
    			for (ReferDuration duration : durations) {
    				duration.setEnd(new Date());
    			}
    		}
        	Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
        	mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.recovery]]");
        	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("result", "true");
        	res.setCode(0);
        	try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
    		}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.reclaim.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.reclaim.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:resetresource")
    @RequestMapping(value = BASE_PATH+"/reset/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "重置环境", notes = "v3.4接口修改")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long",paramType = "path") })
    public ResultResponse resetResource(
    		@PathVariable("id") Long id,
    		@RequestBody ResourceSnapSelectRequest dto,
    		HttpServletRequest request) throws Exception{
        // Rebuilds the workload with a chosen image. A non-zero snapshot id takes that snapshot's
        // image, a null id takes initialImage or the current image when none is stored, and id 0
        // keeps the current image. Then it closes postpaid billing, voids pending expansions, sets
        // status 5 and clears the error message. Failures rethrow with code still 1.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:resetresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.reset");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
            if(resource.getStatus() == 1){
            	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.audit.success]]");
            }else if(resource.getStatus() == 2){
            	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.modelservice.expansion.audit]]");
            }
            request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            logger.info("resource reset id="+resource.getId());
            if(null != dto.getId() && dto.getId()!=0) {
            	// An id without a snapshot row gives null here, and the resulting exception
            	// surfaces as the generic reset error.
            	ResourceSnap snap = resourceSnapRepository.findOne(dto.getId());
            	resource.setImage(snap.getImage());
            }else if(null == dto.getId()) {
            	String initialIimage = resource.getInitialImage() == null?resource.getImage():resource.getInitialImage();
            	resource.setImage(initialIimage);
            }
            // The image is changed on the entity first so updateWorkload receives the selected
            // image.
            resourceService.updateWorkload(resource);
            Date now = new Date();
            // Only postpaid resources (packageType 1) close their open type 0 materials, also
            // clearing operation on each.
            if(resource.getPackageType() == 1) {
            	List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
            	if(null != materials && !materials.isEmpty()) {
        			for (Materials material : materials) {
        				material.setLastedAt(now);
        				material.setOperation(null);
        			}
        		}
            }            
            //更新扩容记录为无效
            List<ResourceExpansion> expansions = resource.getExpansions();
            if(null != expansions) {
            	for (ResourceExpansion expansion : expansions) {
            		// Pending expansion requests (status 0) become -1 so none stays waiting after
            		// the reset; expansions in other states are left alone.
            		if(expansion.getStatus()!=null&&expansion.getStatus() == 0) {
            			expansion.setStatus(-1);
            		}
            	}
            }          
            resource.setStatus(5);
            resource.setErrorMessage(null);
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),0);
    		if(durations!=null) {
    			for (ReferDuration duration : durations) {
    				duration.setEnd(new Date());
    			}
    		}
    		Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
    		mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
	    	mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
        	mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.requiring]]");
        	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("result", "true");
        	res.setCode(0);
        	try {
        		 String username =  request.getAttribute("username").toString();
        		 resource.setUpdatedAt(new Date());
        		 resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.reset.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.reset.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:recoveryresource")
    @RequestMapping(value = BASE_PATH+"/recovery/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "恢复环境", notes = "v3.4接口修改")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "环境id",required = true,dataType = "Long",paramType = "path") })
    public ResultResponse recoveryResource(
    		@PathVariable("id") Long id,
    		@RequestBody ResourceSnapSelectRequest dto,
    		HttpServletRequest request) throws Exception{
        // Restores a resource through doRecovery, passing an identity with operate recovery and
        // the snapshot id from the body. Queue or quota shortfalls (MessageJsonException) and
        // check failures (MessageCodeException) come back as code 3 instead of being rethrown;
        // anything else rethrows and rolls back.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:recoveryresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.recovery");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
        	// The before snapshot always shows the reclaimed label, whatever the current status
        	// is.
        	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.recovery]]");
            request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            logger.info("resource reset id="+resource.getId());
            OrgConfigDepartment dep = resource.getDepartment();
            Organization org = dep.getOrgConfig().getOrganization();
            ResourceIdentityDto identityDto=ResourceIdentityDto.builder()
                    .domain(resource.getDomain())
                    .organization(org)
                    .department(dep)
                    .user(resource.getUser())
                    .name(resource.getName())
                    .guid(resource.getGuid())
                    .pack(resource.getPack())
                    .replica(resource.getReplicas())
                    .priority(resource.getPriority())
                    .operate("recovery")
                    .build();
            try {
				resourceService.doRecovery(resource, identityDto, dto.getId());				
			}catch (MessageJsonException e) {
				res.setCode(3);
				StringBuilder sb=new StringBuilder(8);
                for(String arg : e.getArgs()) {
                    if(arg.startsWith("msg")) {
                        sb.append(messageUtil.getMessage(arg));
                    }else {
                        sb.append(arg);
                    }
                }
                res.setMessage(messageUtil.getMessage(e.getCode(),new String[] {sb.toString()}));
                return res;
			}catch (MessageCodeException e) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage(e.getCode()));
                return res;
			}
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
            mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
            mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.resource.expansion.recovering]]");
            request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("result", "true");
            res.setCode(0);
        	try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
    		}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:restartresource")
    @RequestMapping(value = BASE_PATH+"/restart/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "重启环境", notes = "v3.5新增接口")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "环境id",required = true,dataType = "Long",paramType = "path") })
    public ResultResponse restartResource(
    		@PathVariable("id") Long id,
    		HttpServletRequest request) throws Exception{
        // Restarts the environment by deleting its pods after confirming the deployment still has
        // replicas, then sets status 4. A missing deployment or any cluster error rethrows,
        // rolling back.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:restartresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.restart");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
            request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            logger.info("resource reset id="+resource.getId());
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            V1Deployment dep = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), null);
    		// A deployment scaled to 0 replicas is refused with code 3, since deleting pods would
    		// not bring any back.
    		if(dep.getSpec().getReplicas()<=0) {
    			res.setCode(3);
    			res.setMessage(messageUtil.getMessage("msg.resource.replicas.is.zero"));
                return res;
    		}
    		k8sFactory.deletePods(resource.getGuid());
    		resource.setStatus(4);
    		
    		Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
        	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("result", "true");
        	res.setCode(0);
        	try {
        		String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:deleteresource")
    @RequestMapping(value = BASE_PATH+"/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除环境", notes = "")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long") })
    public ResultResponse deleteResource(
    		@PathVariable("id") Long id,
    		HttpServletRequest request) throws Exception{
        // Soft-deletes the resource and its MLab project, closes open billing for the resource and
        // its type 2 storages, deletes the Kubernetes namespace and ends open durations. A
        // namespace deletion failure is only logged, so the database changes still commit.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.delete");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());

            resource.setDeleted(1);
            MLabProject mLabProject=resource.getMLabProject();
            // An active MLab project loses its storage links and is flagged deleted along with the
            // resource; an already deleted project is left alone.
            if(null!=mLabProject && mLabProject.getDeleted() == 0){
                mLabProject.getStorages().clear();
                mLabProject.setDeleted(1);
            }
        	Map<String, Object> map = OperatorBaseUtil.changeValueToMap(resource);
        	map.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
        	if(resource.getDepartment() != null) {
        		map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", resource.getDepartment().getOrgConfig().getOrganization().getGuid());
            	map.put("[[msg.operationloginterceptor.2.0.dep.name]]", resource.getDepartment().getOrgConfig().getOrganization().getName());
        	}
        	request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	           
        	Date now = new Date();
        	// Collects the resource's open type 0 materials and, for each type 2 storage, that
        	// storage's open type 2 materials looked up by storage id, then closes them all with
        	// one timestamp; the type 2 storages themselves are soft-deleted too.
        	List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
        	if(materials == null)
        		materials = new ArrayList<Materials>();
        	for (ResourceStorage r_st : resource.getStorages()) {
        		if(r_st.getStorage().getType() == 2) {
        			r_st.getStorage().setDeleted(1);
        			List<Materials> st_materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(r_st.getStorage().getId(), 2);
        			if(st_materials != null) {
        				materials.addAll(st_materials);
        			}
        		}
        	}
        	if(null != materials) {
    			for (Materials material : materials) {
    				material.setLastedAt(now);
                }
    		}
        	K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
        	logger.info("delete resource id="+resource.getId());
            try {
            	// Deleting the namespace removes every cluster object of the resource; a failure
            	// is logged and the method continues.
            	k8sFactory.deleteNamespace(resource.getGuid());
			}catch (Exception e) {
				logger.error("delete resource ["+resource.getName()+"] "+e.getMessage());
				LogUtil.exception(logger, e);
			}

            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),0);
    		if(durations!=null) {
    			for (ReferDuration duration : durations) {
    				duration.setEnd(now);
    			}
    		}
            request.setAttribute("result", "true");
            res.setCode(0);
            try {
            		String username =  request.getAttribute("username").toString();
                    resource.setUpdatedAt(new Date());
                    resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.delete.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:deleteresource")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除环境", notes = "")
    public BatchDeleteResultResponse deleteResources(
    		@RequestBody List<Long> ids,
    		HttpServletRequest request) throws Exception{
    	// Runs the delete steps of deleteResource for every id in the body within one transaction.
    	// Unknown ids are collected into errorIds and skipped, and the audit attributes combine
    	// the names, guids and snapshots of all deleted resources. An exception for any resource
    	// rethrows and rolls back the whole batch.
    	BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresource");
        List<Long> error_id = new ArrayList<Long>();
        List<Map<String, Object>> details = new ArrayList<Map<String,Object>>();
        List<String> names =  new ArrayList<String>();
        try {
        	Domain domain =new Domain();
            Long domainId=-1L;
            try {
            	 domainId=Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e) {
			}           
            domain.setId(domainId);
        	// One client, chosen from the caller's domain attribute, is used for every namespace
        	// deletion in the batch.
        	K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
        	List<String> list_guid = new ArrayList<String>();
        	for (Long id : ids) {
        		Resource resource = resourceRepository.findOne(id);                
                if(null==resource){
                    error_id.add(id);
                    continue;
                }else {
                	list_guid.add(resource.getGuid());
                }  
                resource.setDeleted(1);
                try {
                	String    username =  request.getAttribute("username").toString();
                    resource.setUpdatedAt(new Date());
                    resource.setUpdater(StringUtils.isEmpty(username)?null:username);
                }catch (Exception e) {
    			}
                MLabProject mLabProject=resource.getMLabProject();
                if(null!=mLabProject && mLabProject.getDeleted() == 0){
                    mLabProject.getStorages().clear();
                    mLabProject.setDeleted(1);
                }
            	Map<String, Object> map = OperatorBaseUtil.changeValueToMap(resource);
            	map.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
            	if(resource.getDepartment() != null) {
            		map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", resource.getDepartment().getGuid());
                	map.put("[[msg.operationloginterceptor.2.0.dep.name]]", resource.getDepartment().getName());
            	}
            	request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            	           
            	Date now = new Date();
            	List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
            	if(materials == null)
            		materials = new ArrayList<Materials>();
            	for (ResourceStorage r_st : resource.getStorages()) {
            		if(r_st.getStorage().getType() == 2) {
            			r_st.getStorage().setDeleted(1);
            			List<Materials> st_materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(r_st.getStorage().getId(), 2);
            			if(st_materials != null) {
            				materials.addAll(st_materials);
            			}
            		}
            	}
            	if(null != materials) {
        			for (Materials material : materials) {
        				material.setLastedAt(now);
                    }
        		}
                logger.info("delete resource id="+resource.getId());
                try {
                	k8sFactory.deleteNamespace(resource.getGuid());
    			}catch (Exception e) {
    				logger.error("delete resource ["+resource.getName()+"] "+e.getMessage());
    				LogUtil.exception(logger, e);
    			}
                names.add(resource.getName());
                details.add(map);

                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),0);
        		if(durations!=null) {
        			for (ReferDuration duration : durations) {
        				duration.setEnd(now);
        			}
        		}
			}
        	// Removes unknown ids from the request list by walking backwards, so a removal does
        	// not shift the indexes still to visit; remove(int) removes by position, e.g. [5, 7,
        	// 9] with 7 unknown becomes [5, 9].
        	for(int i = ids.size()-1; i >= 0; i--) {
        		if(error_id.contains(ids.get(i))) {
        			ids.remove(i);
        		}
        	}
        	request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.delete");
            // param is the name list and guid list in toString form, e.g. [a, b]##[g1, g2].
            request.setAttribute("param", names+"##"+list_guid);
            // Drops the outer brackets of the list's toString, leaving the snapshot maps separated
            // by commas.
            request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length()-1));
            request.setAttribute("result", "true");
            res.setErrorIds(error_id);
            res.setCode(0);
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.delete.error"));
        }
        return res;
    }

    @RequiresPermissions("user:deleteresourceport")
    @RequestMapping(value = BASE_PATH+"/{id}/port/{port}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除端口", notes = "")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long"),
    		@ApiImplicitParam(name = "port",value = "端口号",required = true,dataType = "Integer")})
    public ResultResponse deleteResourcePort(
    		@PathVariable("id") Long id,
    		@PathVariable("port") Integer port,
    		HttpServletRequest request) throws Exception{
        // Removes one port from the resource service with a JSON Patch remove at that port's list
        // index, then deletes the matching Port rows of type 0, and records the service's port
        // list before and after. A port that is not found patches nothing and still reports
        // success.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresourceport");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.delete.port");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            
            V1Service service = k8sFactory.coreV1Api.readNamespacedService(SERVICE_NAME, resource.getGuid(), null);
		
    		List<V1ServicePort> servicePorts = service.getSpec().getPorts();
    		// Removes the class name from each V1ServicePort's toString so the log holds only the
    		// field values.
    		request.setAttribute("content_details_before", servicePorts.toString().replaceAll("class V1ServicePort", ""));
    		// idx counts the ports before the first one equal to the path value, e.g. ports 22,
    		// 8888, 6006 and port 6006 give idx 2 and the patch path /spec/ports/2.
    		int idx = 0;
    		boolean find = false;
    		for (V1ServicePort servicePort : servicePorts) {
    			// Integer.equals compares values, so ports above the Integer cache range still
    			// match.
    			if(servicePort.getPort().equals(port)) {
    				find = true;
    				break;
    			}
    			idx++;
    		}
    		if(find) {
    			logger.info("delete resource port id="+resource.getId()+" idx="+idx);
    			k8sFactory.coreV1Api.patchNamespacedService(
            			SERVICE_NAME, 
            			resource.getGuid(), 
            			new V1Patch("[{\"op\": \"remove\", \"path\": \"/spec/ports/"+idx+"\"}]"), 
            			null, null, null, null, null);
    			portRepository.removeByEntityIdAndTypeAndPort(resource.getId(), 0, port);
    		}
    		// Reads the service again, so the after log shows the port list as stored by the
    		// cluster.
    		service = k8sFactory.coreV1Api.readNamespacedService(SERVICE_NAME, resource.getGuid(), null);
    		request.setAttribute("content_details_after", service.getSpec().getPorts().toString().replaceAll("class V1ServicePort", ""));
    		
            res.setCode(0);
            request.setAttribute("result", "true");
            try {
                String    username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
                return res;
            }catch (Exception e) {
    		}
    		return res;
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.delete.port.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.delete.port.error"));
        }
    }
    
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH+"/audit", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取审核信息", notes = "")
    public ResultListResponse<GetAudidResourceResponse> getAuditResource(
        @RequestParam(required = true) Long id,
    	HttpServletRequest request){
        
        // Returns what an auditor needs to decide. Status 0 or -1 shows the current package;
        // status 2 shows old and new packages and instance counts of the newest pending expansion;
        // any other status returns code 1 with the not-auditable message. Billing text is
        // best-effort, and failures there only leave it unset.
        ResultListResponse<GetAudidResourceResponse> res = new ResultListResponse<GetAudidResourceResponse>();
        res.setCode(1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource= resourceRepository.findOne(id);
            if(null == resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            
            GetAudidResourceResponse dto = new GetAudidResourceResponse();
            if(resource.getStatus()!=0&&resource.getStatus()!=-1) {
            	if(resource.getStatus()!=2) {
                	res.setMessage(messageUtil.getMessage("msg.resource.not.audit"));
                    return res;
                }else {
                	// Takes the newest expansion with status 0; when none exists the dereference
                	// throws and the request ends with code 1 and the audit error message.
                	ResourceExpansion resourceExpansion = resourceExpansionRepository.findTopByResourceIdAndStatusOrderByCreatedAtDesc(id, 0);
                	dto.setPackageOldName(resourceExpansion.getPackOld().getName());
                	String configOld = "";
                	if(!StringUtils.isEmpty(resourceExpansion.getPackOld().getGpu()+"")) {
        				if(resourceExpansion.getPackOld().getGpuNum()!=null&&resourceExpansion.getPackOld().getGpuNum()>0) {
        					configOld += "GPU:"+resourceExpansion.getPackOld().getGpu().getChargeItem()+"*"+resourceExpansion.getPackOld().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
        				}
        			}    			
        			if(resourceExpansion.getPackOld().getCpuNum()!=null|| resourceExpansion.getPackOld().getCpuNum()>0) {
        				configOld += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resourceExpansion.getPackOld().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
        			}
        			if(resourceExpansion.getPackOld().getMemoryNum()!=null|| resourceExpansion.getPackOld().getMemoryNum()>0) {
        				configOld += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resourceExpansion.getPackOld().getMemoryNum()+"GB";						
        			}
        			dto.setPackageOldValue(configOld);
        			dto.setPackageNewName(resourceExpansion.getPackNew().getName());
        			String configNew = "";
                	if(!StringUtils.isEmpty(resourceExpansion.getPackNew().getGpu()+"")) {
        				if(resourceExpansion.getPackNew().getGpuNum()!=null&&resourceExpansion.getPackNew().getGpuNum()>0) {
        					configNew += "GPU:"+resourceExpansion.getPackNew().getGpu().getChargeItem()+"*"+resourceExpansion.getPackNew().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
        				}
        			}
        			if(resourceExpansion.getPackNew().getCpuNum()!=null|| resourceExpansion.getPackNew().getCpuNum()>0) {
        				configNew += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resourceExpansion.getPackNew().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
        			}
        			if(resourceExpansion.getPackNew().getMemoryNum()!=null|| resourceExpansion.getPackNew().getMemoryNum()>0) {
        				configNew += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resourceExpansion.getPackNew().getMemoryNum()+"GB";						
        			}
	    			dto.setPackageNewValue(configNew);
	    			dto.setInstanceNew(resourceExpansion.getInstanceNew());
	    			dto.setInstanceOld(resourceExpansion.getInstanceOld());
                }
            }else {
            	dto.setPackageOldName(resource.getPack().getName());
            	String config = "";
    			if(!StringUtils.isEmpty(resource.getPack().getGpu()+"")) {
    				if(resource.getPack().getGpuNum()!=null&&resource.getPack().getGpuNum()>0) {
    					config += "GPU:"+resource.getPack().getGpu().getChargeItem()+"*"+resource.getPack().getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";						
    				}
    			}
    			if(resource.getPack().getCpuNum()!=null|| resource.getPack().getCpuNum()>0) {
    				config += messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+resource.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";						
    			}
    			if(resource.getPack().getMemoryNum()!=null|| resource.getPack().getMemoryNum()>0) {
    				config += messageUtil.getMessage("msg.pricepackage.config.memory")+":"+resource.getPack().getMemoryNum()+"GB";						
    			}
    			dto.setPackageOldValue(config);
            }
            
            
            try {
            	dto.setOrgId(resource.getDepartment().getOrgConfig().getOrganization().getId());
            	dto.setOrgName(resource.getDepartment().getOrgConfig().getOrganization().getName());
            }catch (Exception e) {
			}
            dto.setUserName(resource.getUser().getUsername());            
            dto.setResourceId(resource.getId());
            dto.setResourceName(resource.getName());
            dto.setId(resource.getGuid());    
            try {
            	dto.setFree(resource.getDepartment().getOrgConfig().getOrganization().getFree());
            	if(null != dto.getFree() && 1==dto.getFree()) {
            		dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
				}else if(null != dto.getFree() && 0==dto.getFree()) {
					dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
					if(resource.getPackageType() == 1) {
						dto.setPay(messageUtil.getMessage("msg.resource.pay.houfufei"));
						// For postpaid resources, pay_time holds the cost of the package times the
						// replica count rather than a time, e.g. cost 0.5 with 2 replicas gives
						// 1.0000 plus the cost unit.
						PricePackage pack = resource.getPack();
			        	int instance = StringUtils.isEmpty(resource.getReplicas()+"")?1:resource.getReplicas();  	
			        	dto.setPay_time(new DecimalFormat("0.0000").format(pack.getCost()*instance)+messageUtil.getMessage("msg.pricepackage.cost"));
												
					}else if(resource.getPackageType() == 0) {
						dto.setPay(messageUtil.getMessage("msg.resource.pay.yufufei"));
						Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
						if(latestCostTime!=null) {
							dto.setPay_time(sdf.format(latestCostTime)+messageUtil.getMessage("msg.resource.pay.expire"));
						}else {
							// Without a cost record, the expiry is estimated from now and
							// packageDuration "<unit>_<count>": w adds 7 × count days, m adds
							// months, y adds years, e.g. m_3 gives now plus three months. Another
							// unit adds nothing, and a malformed value throws and leaves pay_time
							// unset.
							String[] packageDuration = resource.getPackageDuration().split("_");
							Date now = new Date();
							Calendar c = Calendar.getInstance();
							c.setTime(now);
							if("w".equalsIgnoreCase(packageDuration[0])) {
								c.add(Calendar.DATE, 7*Integer.valueOf(packageDuration[1]));
							}else if("m".equalsIgnoreCase(packageDuration[0])) {
								c.add(Calendar.MONTH, Integer.valueOf(packageDuration[1]));
							}else if("y".equalsIgnoreCase(packageDuration[0])) {
								c.add(Calendar.YEAR, Integer.valueOf(packageDuration[1]));
							}
							dto.setPay_time(sdf.format(c.getTime())+messageUtil.getMessage("msg.resource.pay.expire"));
						}					
					}
				}
            	
            }catch (Exception e) {
			}
            res.getList().add(dto);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.get.audit.error"));
        }
        return res;        
    }
    
    @RequiresPermissions("user:auditresourceexpansion")
    @RequestMapping(value = BASE_PATH+"/expansion/audit", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "扩容审核AI环境", notes = "")
    public ResultResponse auditResourceExpansion(
    		@RequestBody AuditResourceRequest auditResourceRequestDto,
    		HttpServletRequest request) throws Exception{
        // Approves or rejects the newest pending expansion of a resource in status 2. Approval
        // checks balance and queues, may preempt, runs doScale, then sets the resource to status 6
        // with the new package and the expansion to 1. Rejection needs a remark, sets the
        // expansion to -1 and the resource back to 1. Failures are reported through the response
        // code and never rethrown. The code starts at 3, so early returns without their own code
        // report 3.
        ResultResponse res = new ResultResponse();
        res.setCode(3);
        request.setAttribute("menu", "user:auditresourceexpansion");
        try {
            if(StringUtils.isEmpty(auditResourceRequestDto.getId()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(auditResourceRequestDto.getId());
            if(resource==null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.expansion.audit");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            if(StringUtils.isEmpty(auditResourceRequestDto.getStatus()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.status.error"));
                return res;
            }
            if(resource.getStatus()!=2){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.modelservice.expansion.not.audit"));
                return res;
            }
            ResourceExpansion expansion = resourceExpansionRepository.findTopByResourceIdAndStatusOrderByCreatedAtDesc(auditResourceRequestDto.getId(),0);
            // Without a pending expansion neither branch runs, and the log step below dereferences
            // expansion, so the request ends in the outer catch with code 1.
            if(expansion != null) {
            	if(0==auditResourceRequestDto.getStatus()){	            	
	            	Organization org = null;
	            	try {
	            		org = resource.getDepartment().getOrgConfig().getOrganization();
	            	}catch (Exception e) {
					}
	            	// Unlike auditResource, an insufficient balance returns code 3 directly. A
	            	// null or negative sum fails and 0 passes, and it is only checked when the new
	            	// package is priced and the organization is not free.
	            	if(expansion.getPackNew().getCost() > 0 && (null == org.getFree() || org.getFree() != 1)) {
	                	Double balance  = balancesRepository.sumBalance(org, 0);
	                	if(null == balance || balance < 0) {
	                		res.setCode(3);
	                		res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
	                		return res;
	                	}
	                }
               
	                //判断机构队列和团队队列资源是否充足
	        		try {
	        			// The identity carries the current package and replicas with operate
	        			// scale; the target package and instance count are passed to the checks
	        			// separately.
	        			ResourceIdentityDto identityDto=ResourceIdentityDto.builder()
	  	                    .name(resource.getName())
	  	                    .guid(resource.getGuid())
	  	                    .domain(resource.getDomain())
	  	                    .department(resource.getDepartment())
	  	                    .pack(resource.getPack())
	  	                    .replica(resource.getReplicas())
	  	                    .priority(resource.getPriority())
	  	                    .operate("scale")
	  	                    .build();	  	                
	        			List<Resource> reclaims;
	        			try {
	        				// judgeScaleResource checks the queues for the new package and
	        				// instance count; judgeSysScaleResource returns resources to reclaim,
	        				// which are preempted before scaling.
	        				commonService.judgeScaleResource(identityDto,expansion.getPackNew(),expansion.getInstanceNew());
	        				reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
	        			}catch (MessageJsonException e) {
	        				res.setCode(3);
	        				StringBuilder sb=new StringBuilder(8);
	        				for(String arg : e.getArgs()) {
	        					if(arg.startsWith("msg")) {
	        						sb.append(messageUtil.getMessage(arg));
	        					}else {
	        						sb.append(arg);
	        					}
	        				}
	        				res.setMessage(messageUtil.getMessage(e.getCode(),new String[] {sb.toString()}));
	        				return res;
						}
	        			if(null != reclaims) {
	        				resourceService.doPreempt(reclaims,FactoryCollection.k8sFactory(resource.getDomain().getId()));
	        			}
	        			//扩容
	        			resourceService.doScale(resource,expansion);	        						  
	        			// A remark present on the expansion after doScale is returned as the
	        			// message with code 3, and the resource and expansion keep their statuses.
	        			if(null != expansion.getRemark()) {
		    				res.setMessage(expansion.getRemark());
		                    return res;
		    			}
	        			resource.setStatus(6);
	        			resource.setPack(expansion.getPackNew());						
		            	expansion.setStatus(1);		                
	                }catch (Exception e) {
	                	expansion.setStatus(-2);               
	                	resource.setStatus(1);
	        			res.setCode(1);
	                	res.setMessage(messageUtil.getMessage("msg.modelservice.system.error"));
	                	return res;
	                }

	                //设置结束时间
                	List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),0);
            		if(durations!=null) {
            			for (ReferDuration duration : durations) {
            				duration.setEnd(new Date());
            			}
            		}	       
            		// Same best-effort notification and SMS rendering as in auditResource, using
            		// the scale approval templates; any failure is swallowed.
            		try {
	    				String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
	    				SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
	    				String accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue();
	    				
	    				Notice notice = new Notice();
	        			List<String> list = Arrays.asList(sendUser.split(","));
	        			notice.setSendType(net.sf.json.JSONArray.fromObject(list).toString());
	        			
	    				Map<String, Object> contentMap = new HashMap<>();
	    				Map<String, Object> smsMap = new HashMap<>();
						TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId, "resource_scale_audit_pass",0);    				
	    				smsMap.put("templateCode", smsTemplateCode.getTemplateCode());
	    				Map<String, Object> smsParams = new HashMap<>();
	    				smsParams.put("resourceName",resource.getName());
	    				smsMap.put("param", smsParams);
	    				contentMap.put("phone", smsMap);
	    				
	    				Map<String, Object> emailMap = new HashMap<>();
	    				emailMap.put("templateName", "resource_scale_audit_pass");
	    				Map<String, Object> emailParams = new HashMap<>();
	    				emailParams.put("resourcename",resource.getName());
	    				emailMap.put("param", emailParams);
	    				contentMap.put("email", emailMap);
	    				
	        			if(!StringUtils.isEmpty(sendUser)) {
	        				
	    					notice.setSendContent(net.sf.json.JSONObject.fromObject(contentMap).toString());
	    					notice.setUser(resource.getUser());
	    					notice.setName(resource.getName());
	    					notice.setSendTimes(1);
	    					notice.setEmail(resource.getUser().getEmail());
	    					notice.setPhone(resource.getUser().getPhone());
	    					notice.setSendComplete(0);
	    					notice.setCreatedAt(new Date());
	    					noticeService.notice(notice);
	        			}
	        			
	        			TemplateSms template = templateSmsRepository.findTemplateContentByCode(smsTemplateCode.getTemplateCode());
	    				String content = template.getTemplateContent();
	    				content = content.replaceAll("\\$\\{", "").replaceAll("\\}","").replaceAll("##platform##",platform.getConfigValue());
	    				for (String key : smsParams.keySet()) {
	        				content = content.replaceAll(key, smsParams.get(key)+"");
	        			}
	    				asyncPayService.saveAccountNoticePushNew(content,template.getRemark(),resource.getUser().getOrganization());
        			}catch (Exception e) {
        				
        			}	               
	        }else {
	        	if(StringUtils.isEmpty(auditResourceRequestDto.getRemark())){
	                res.setCode(3);
	                res.setMessage(messageUtil.getMessage("msg.user.remark.error"));
	                return res;
	            }
	        	// The rejection remark is kept on the expansion record, not on the resource, and
	        	// is sent to the owner as the reason.
	        	expansion.setRemark(auditResourceRequestDto.getRemark());
	        	resource.setStatus(1);
	        	expansion.setStatus(-1);
	        	try {
	    			String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
    				SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
    				String accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue();
					TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId, "resource_scale_audit_fail",0);    				
    				
    				Notice notice = new Notice();
    				List<String> list = Arrays.asList(sendUser.split(","));
    				notice.setSendType(net.sf.json.JSONArray.fromObject(list).toString());
    				
    				Map<String, Object> contentMap = new HashMap<>();
    				Map<String, Object> smsMap = new HashMap<>();
    				smsMap.put("templateCode", smsTemplateCode.getTemplateCode());
    				Map<String, Object> smsParams = new HashMap<>();
    				smsParams.put("resourceName",resource.getName());
    				smsParams.put("reason",auditResourceRequestDto.getRemark());
    				smsMap.put("param", smsParams);
    				contentMap.put("phone", smsMap);
    				
    				Map<String, Object> emailMap = new HashMap<>();
    				emailMap.put("templateName", "resource_scale_audit_fail");
    				Map<String, Object> emailParams = new HashMap<>();
    				emailParams.put("resourcename",resource.getName());
    				emailParams.put("remark",auditResourceRequestDto.getRemark());
    				emailMap.put("param", emailParams);
    				contentMap.put("email", emailMap);
    				
        			if(!StringUtils.isEmpty(sendUser)) {
    					notice.setSendContent(net.sf.json.JSONObject.fromObject(contentMap).toString());
    					notice.setUser(resource.getUser());
    					notice.setName(resource.getName());
    					notice.setSendTimes(1);
    					notice.setEmail(resource.getUser().getEmail());
    					notice.setPhone(resource.getUser().getPhone());
    					notice.setSendComplete(0);
    					notice.setCreatedAt(new Date());
    					noticeService.notice(notice);
        			}
        			
        			TemplateSms template = templateSmsRepository.findTemplateContentByCode(smsTemplateCode.getTemplateCode());
    				String content = template.getTemplateContent();
    				content = content.replaceAll("\\$\\{", "").replaceAll("\\}","").replaceAll("##platform##",platform.getConfigValue());
    				for (String key : smsParams.keySet()) {
        				content = content.replaceAll(key, smsParams.get(key)+"");
        			}
    				asyncPayService.saveAccountNoticePushNew(content,template.getRemark(),resource.getUser().getOrganization());
    			}catch (Exception e) {
    				
    			}	
	        }
            }
            
            // The before status is fixed to the expansion-audit key and the after status depends
            // on the decision; each snapshot is followed by the old or new package map.
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resource);
        	Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resource);
        	mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.modelservice.expansion.audit]]");
	    	mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
	    	mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
	    	if(0==auditResourceRequestDto.getStatus()){
	    		mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.modelservice.capacity.expansion]]");
	    	}else {
	    		mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.modelservice.running]]");
	    	}  	
        	request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", "")+", "+OperatorBaseUtil.changeValueToMap(expansion.getPackOld()).toString().replaceAll("\\{", "").replaceAll("\\}", ""));
        	request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", "")+", "+OperatorBaseUtil.changeValueToMap(expansion.getPackNew()).toString().replaceAll("\\{", "").replaceAll("\\}", "")); 
        	resource.setAuditedAt(new Date());
        	request.setAttribute("result", "true");
            res.setCode(0);
            try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
                // Returning inside the try skips the final return; when the username lookup fails,
                // the fallthrough returns the same response.
                return res;
            }catch (Exception e) {
    		}
	           
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.expansion.audit.error"));
        }
        return res;
    }
    
    
    @RequiresPermissions(value = {"user:selectresource","user:selectannotation"}, logical= Logical.OR)
    @RequestMapping(value = BASE_PATH+"/events", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前AI训练审计记录", notes = "3.5修改")
    @ApiImplicitParams({
    	@ApiImplicitParam(name = "search",value = "搜索项 环境名/客户名",required = false,dataType = "String"),
    	@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "guid",value = "资源编号", required = true, dataType = "Long"),
    	@ApiImplicitParam(name = "currentPage",value = "页码",required = true,dataType = "Integer"),
    	@ApiImplicitParam(name = "pagesize",value = "页码大小",required = false,dataType = "Integer"),
    	@ApiImplicitParam(name = "createdAt",value = "起始时间", required = false, dataType = "String"),
        @ApiImplicitParam(name = "updatedAt",value = "结束时间", required = false, dataType = "String")})
    public ResultListResponse<ListResourceEventResponse> listResourceEvents(
    		@RequestParam(required = true) String guid,
    		@RequestParam(required = false) Integer dateType, 
    		@RequestParam(required = true, defaultValue = "1") Integer currentPage,
    		@RequestParam(required = false, defaultValue = "10") final Integer pagesize,
    		@RequestParam(required = false) String createdAt,
    		@RequestParam(required = false) String updatedAt,
    		@RequestParam(required = false) String search,
		  	HttpServletRequest request) {
        // Pages Kubernetes events of kind Pod recorded for the namespace equal to guid. An
        // optional search is matched (untrimmed) against name, type or reason, and each date bound
        // on lastOccurrenceTime applies on its own. The default order is id descending, and
        // dateType 0 or 1 sorts by lastOccurrenceTime ascending or descending.
        ResultListResponse<ListResourceEventResponse> res = new ResultListResponse<ListResourceEventResponse>();
        try { 
        	Sort sort = Sort.by(Sort.Direction.DESC,"id");
            if(null != dateType && 0 == dateType) {
            	 sort = Sort.by(Sort.Direction.ASC, "lastOccurrenceTime");
            }else if(null != dateType && 1 == dateType) {
            	 sort = Sort.by(Sort.Direction.DESC, "lastOccurrenceTime");
            }
       	    if (currentPage < 1) {
                currentPage = 1;
            }
       	    Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
       	    Specification<K8sEvent> spec = new Specification<K8sEvent>() {
                @Override
                public Predicate toPredicate(Root<K8sEvent> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();  
                    if(!StringUtils.isEmpty(search)){
                    	lstPredicates.add(cb.or(cb.like(root.get("name"),"%"+search+"%"),cb.like(root.get("type"), "%"+search+"%"),cb.like(root.get("reason"), "%"+search+"%")));
                    }
                    lstPredicates.add(cb.equal(root.get("namespace"), guid));
                    lstPredicates.add(cb.equal(root.get("kind"), "Pod"));   
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    
                    // lastOccurrenceTime is compared as text against yyyy-MM-dd HH:mm:ss strings,
                    // which orders correctly only for stored values in that same layout. A parse
                    // error is logged and drops just that bound.
                    if (null != createdAt) { 
                    	try {
	                		Date date = d.parse(createdAt);
		                	lstPredicates.add(cb.greaterThanOrEqualTo(root.get("lastOccurrenceTime"),new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeUtil.startOfDay(date))));
                    	}catch (Exception e) {
                    		logger.error(e.getMessage(),e);
						}	                	
                    }
                    if (null != updatedAt) { 
                    	try {
	                		Date date = d.parse(updatedAt);
		                	lstPredicates.add(cb.lessThanOrEqualTo(root.get("lastOccurrenceTime"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeUtil.endOfDay(date))));
                    	}catch (Exception e) {
                    		logger.error(e.getMessage(),e);
						}	                	
                    }
                  
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };     
              
            Page<K8sEvent> list = k8sEventRepository.findAll(spec, pageable);
            Long total = list.getTotalElements();
        	for (K8sEvent event : list.getContent()) { 
        		ListResourceEventResponse dto =  new ListResourceEventResponse();
        		dto.setId(event.getId());
        		dto.setMessage(event.getMessage());
        		dto.setName(event.getName());
        		dto.setNamespace(event.getNamespace());
        		dto.setReason(event.getReason());
        		dto.setType(event.getType());
        		// Removes the literal suffix "+0800 CST" from the stored time text; times with any
        		// other suffix are shown unchanged.
        		dto.setLastTccurrenceTime(event.getLastOccurrenceTime().replace("+0800 CST", ""));
            	res.getList().add(dto);
            }            
            res.setPage(currentPage);
            res.setSize(total/pagesize+((total%pagesize)>0?1:0));
            res.setTotal(total);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.expansion.get.error"));
        }
        return res;
    }
    
    /**
     * Reads the resource field of the user's priority JSON, e.g. {"resource":3} gives 3. JSON
     * without that field gives null, a null priority gives 0, and malformed JSON throws, which
     * auditResource turns into its generic error.
     */
    private Integer priorityResource(User user) {
    	if (null != user.getPriority()) {
    		JSONObject object = JSON.parseObject(user.getPriority());
    		return object.getInteger("resource");
		}
        return 0;
    }
    
    @RequiresPermissions("user:selectresource")
    @RequestMapping(value = BASE_PATH+"/snap", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取环境快照列表", notes = "v3.4新增接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long"),
    	@ApiImplicitParam(name = "search",value = "搜索项",required = false,dataType = "String"),
    	@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
    	@ApiImplicitParam(name = "currentPage",value = "页码",required = true,dataType = "Integer"),
    	@ApiImplicitParam(name = "pagesize",value = "页码大小",required = false,dataType = "Integer")
    	})
    public ResultListResponse<ListResourceSnapResponse> listResourceSnap(
    		@RequestParam(required = true) Long id,
    		@RequestParam(required = false)String search,
    		@RequestParam(required = false)Integer dateType,
    		@RequestParam(required = true, defaultValue = "1") Integer currentPage,
    		@RequestParam(required = false, defaultValue = "10") final Integer pagesize,
    		HttpServletRequest request) {
    	// Pages the snapshots of one resource that have status 1 and are not deleted, optionally
    	// filtered by a trimmed name substring. Newest first is the default, and dateType 0 flips
    	// it to oldest first.
    	ResultListResponse<ListResourceSnapResponse> res = new ResultListResponse<ListResourceSnapResponse>();
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(resource == null){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            Sort sort = Sort.by(Sort.Direction.DESC,"createdAt");
            if(null != dateType && 0 == dateType) {
            	sort = Sort.by(Sort.Direction.ASC, "createdAt");
            }else if(null != dateType && 1 == dateType) {
            	sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Specification<ResourceSnap> spec = new Specification<ResourceSnap>() {
                @Override
                public Predicate toPredicate(Root<ResourceSnap> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();                    
                    lstPredicates.add(cb.equal(root.get("resource").get("id"), id));
                    lstPredicates.add(cb.equal(root.get("status"), 1));
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    if(!StringUtils.isEmpty(search)){
                    	lstPredicates.add(cb.like(root.get("name"),"%"+search.trim()+"%"));
                    }  
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };         
            Page<ResourceSnap> list = resourceSnapRepository.findAll(spec, pageable);
            Long total = list.getTotalElements();
            for (ResourceSnap snap : list.getContent()) {
            	ListResourceSnapResponse dto = new ListResourceSnapResponse();
            	dto.setId(snap.getId());
            	dto.setName(snap.getName());
            	dto.setRemark(snap.getRemark());
            	dto.setCreatedAt(snap.getCreatedAt());
            	dto.setRecoverAt(snap.getRecoverAt());
            	res.getList().add(dto);
			}           
            res.setPage(currentPage);
            res.setSize(total/pagesize+((total%pagesize)>0?1:0));
            res.setTotal(total);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.expansion.get.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:deleteresource")
    @RequestMapping(value = BASE_PATH+"/snap/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除快照", notes = "v3.5新增接口")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long") })
    public ResultResponse deleteResourceSnap(
    		@PathVariable("id") Long id,
    		HttpServletRequest request) throws Exception{
        // Soft-deletes a snapshot and removes its image tag from the domain's Harbor registry. A
        // Harbor failure rethrows, so the soft delete is rolled back as well.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            ResourceSnap snap = resourceSnapRepository.findOne(id);
            if(null==snap){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.snap.delete");
            request.setAttribute("param", snap.getName()+"##"+snap.getId());
            snap.setDeleted(1);
            // Strips "<harbor domain>/" and turns ':' into '/' before splitting, e.g.
            // <domain>/proj/app:v1 gives [proj, app, v1], and proj/app is used as the repository.
            // The tag passed to Harbor comes from imageVersion, not from the image string.
            String[] imageSplit = snap.getImage().replace(FactoryCollection.harborDomain(snap.getResource().getDomain().getId())+"/", "").replace(":", "/").split("/");
            ProductsApi harborApi = FactoryCollection.harborApi(snap.getResource().getDomain().getId());
            harborApi.repositoriesRepoNameTagsTagDelete(imageSplit[0]+"/"+imageSplit[1], snap.getImageVersion());
            request.setAttribute("result", "true");
            res.setCode(0);
            try {
            	String username =  request.getAttribute("username").toString();
                snap.setUpdatedAt(new Date());
                snap.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.resource.delete.error"));
        }
        return res;
    }
    
    @RequiresPermissions("user:resetresource")
    @RequestMapping(value = BASE_PATH+"/privileged/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改环境privileged", notes = "v3.5新增")
    @ApiImplicitParams({
    		@ApiImplicitParam(name = "id",value = "资源编号",required = true,dataType = "Long",paramType = "path") })
    public ResultResponse privilegedResource(
    		@PathVariable("id") Long id,
    		@RequestBody ResourcePrivilegedRequest req,
    		HttpServletRequest request) throws Exception{
        // Sets the privileged flag on every container of the deployment through one shared
        // V1SecurityContext, replaces the deployment, then stores the flag on the resource and
        // sets status 4. Replacing each container's whole security context drops any other
        // settings it held. Failures are logged and returned with code 1 without rethrowing.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:resetresource");
        try {
            if(StringUtils.isEmpty(id+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Resource resource = resourceRepository.findOne(id);
            if(null==resource){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.resource.privileged");
            request.setAttribute("param", resource.getName()+"##"+resource.getGuid());
            
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
            V1Deployment dep = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), null);
            V1SecurityContext securityContext = new V1SecurityContext();
            securityContext.setPrivileged(req.getPrivileged());
    		List<V1Container> containers = dep.getSpec().getTemplate().getSpec().getContainers();
    		for (V1Container container : containers) {
				container.setSecurityContext(securityContext);
			}
            k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), dep, null, null, null, null);
            // A NULL privileged column counts as off for the before log.
            boolean privilegedOld = resource.getPrivileged()==null?Boolean.FALSE:resource.getPrivileged();
            request.setAttribute("content_details_before",privilegedOld?"[[msg.operationloginterceptor.2.0.open]]":"[[msg.operationloginterceptor.2.0.close]]");
        	request.setAttribute("content_details_after",req.getPrivileged()?"[[msg.operationloginterceptor.2.0.open]]":"[[msg.operationloginterceptor.2.0.close]]");
        	request.setAttribute("result", "true");
            resource.setPrivileged(req.getPrivileged());
            resource.setStatus(4);
            res.setCode(0);
        	try {
                String username =  request.getAttribute("username").toString();
                resource.setUpdatedAt(new Date());
                resource.setUpdater(StringUtils.isEmpty(username)?null:username);
            }catch (Exception e) {
			}
        } catch (Exception e) {
        	LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.resource.privileged.error"));
        }
        return res;
    }

}
