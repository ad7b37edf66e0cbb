/*
 * Exposes HTTP endpoints that deploy, list, inspect, scale, stop, restart and delete model
 * inference services. Each service runs in a Kubernetes namespace named after the guid of its
 * current ServiceDeployRecord. Create, edit and updateCode check quotas, balance and resources,
 * save a fresh record, and only after the transaction commits ask InferenceService to build the
 * cluster objects. Each call to schedule reads pod state, stores the node port, marks records
 * running, and opens billing Materials, a ReferDuration and an optional Quartz auto-stop trigger
 * keyed by the inference name. Stop, remove, edit and updateCode close these again through
 * stopTrigger and podPrePostHandler.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.component.InferenceServiceJob;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.InferenceCodeRequest;
import com.lannetra.server.model.request.LogSearchRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.request.ServiceRequest;
import com.lannetra.server.model.request.ServiceSortPageRequest;
import com.lannetra.server.model.response.InferenceCodeResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.ServiceBaseInfoResponse;
import com.lannetra.server.model.response.ServiceDeployRecordModel;
import com.lannetra.server.model.response.ServiceDeployRecordResponse;
import com.lannetra.server.model.response.ServiceModel;
import com.lannetra.server.model.response.ServiceResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.InferenceService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventList;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1Service;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.joda.time.Instant;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Most endpoints read the caller's domain, user and department from ShiroUtils. Record status
 * values used in this controller are 1 once a deployment is requested, 2 once schedule sees it
 * running, -2 while stopping, -3 when deployment fails, and -9 when pod scheduling reports a lack
 * of resources.
 */
@Api(tags = "发布模型服务")
@RestController
public class ServiceController {

	/**
	 * Collaborators are all injected through the constructor and, being final, are never
	 * reassigned afterwards.
	 */
	final UserRepository userRepository;
	final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	final ServiceRepository serviceRepository;
	final BalancesRepository balancesRepository;
	final PricePackageRepository pricePackageRepository;
	final SystemConfigRepository systemConfigRepository;
	final PaymentRepository paymentRepository;
	final MaterialsRepository materialsRepository;
	/**
	 * Same repository type as serviceDeployRecordRepository; this reference is only used by
	 * schedule, to fetch a service's newest deploy record.
	 */
	final ServiceDeployRecordRepository deployRecordRepository;
	final DepUsersRepository depUsersRepository;
	final DomainRepository domainRepository;
	final OrganizationQuotasRepository organizationQuotasRepository;
	final ReferDurationRepository referDurationRepository;
	final DepQuotasRepository depQuotasRepository;
	final ModelVersionRepository modelVersionRepository;
	/**
	 * Quartz scheduler holding at most one auto-stop trigger per deploy record, keyed by the
	 * record's inference name and pointing at the job named "inference".
	 */
	final Scheduler scheduler;
	final CommonService commonService;
	final ServiceDeployRecordRepository serviceDeployRecordRepository;
	final MessageSource messageSource;
	final MessageUtil messageUtil;
	final InferenceService inferenceService;
	private static final Logger logger = LoggerFactory.getLogger(ServiceController.class);
	/**
	 * Poll counter per deployment guid that survives between schedule calls: it counts polls that
	 * find no pods, and grace polls for a pod that is not running; it is cleared when a pod is
	 * inspected or running. Being static, it is shared by every instance of this controller for
	 * the life of the JVM.
	 */
	private static final Map<String,Integer> probe = new HashMap<>();

	/**
	 * Returns the allowed replica counts for the caller's domain from the system config named
	 * AI_MODEL_SERVICE_INSTANCES_ followed by the domain id; when no such row exists the response
	 * is returned without a list set.
	 */
	@ApiOperation(value = "服务实例数配置")
	@Transactional(readOnly = true)
	@GetMapping(value = "api/service/instance")
	public ListResultResponse<String> instanceLimit() {

		ListResultResponse<String> res = new ListResultResponse<>();
		Long domainId = ShiroUtils.getDomain();
		SystemConfig modelInstance = systemConfigRepository.findByConfigName("AI_MODEL_SERVICE_INSTANCES_"+domainId);
		if(null != modelInstance){

			// The config value is parsed as a JSON object whose keys are ignored; its values
			// become strings and are sorted as text, so values 1, 2 and 10 come back as "1", "10",
			// "2".
			Map<String, Object> instanceMap = JSONObject.parseObject(modelInstance.getConfigValue(),Map.class);
			List<String> value = instanceMap.values().stream().map(String::valueOf).sorted().collect(Collectors.toList());
			res.setList(value);

		}
		return res;
	}

	/**
	 * Checks run in a fixed order and each failure throws before anything is saved: live domain,
	 * bound department, staff permission, enabled organization quota and its service count, staff
	 * department count and hours, active package, balance, resource pools, duplicate name, model
	 * version, and system resources. Only after all of them pass are the record and service
	 * written.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.create.service")
	@ApiOperation(value = "创建服务-v3.6更新")
	@Transactional
	@RequestMapping(value = "/api/service", method = RequestMethod.POST)
	public ResultResponse create(@RequestBody @Valid ServiceRequest dto) throws Exception {
		ResultResponse res = new ResultResponse();
		res.setEntity(dto.getName());
		Long domainId = ShiroUtils.getDomain();
		Domain domain = domainRepository.findByIdAndDeleted(domainId,0);
		if(null == domain){

			throw new MessageCodeException(dto.getName(),null,"msg.domain.unavailable");
		}
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(dto.getName(),null,"msg.account.dep.unauthenticated");
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		// Type 3 marks a staff account: only staff need the service:release permission and face
		// the department quotas; any other type goes straight to the organization checks.
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		// 如果是员工需要按权限确认
		if (depUsers.getType() == 3 && !DepartmentController.isDepPermission("service:release", depId)) {
			throw new MessageCodeException(dto.getName(),null,"msg.account.unauthorized");
		}
		Organization org = dep.getOrgConfig().getOrganization();
		OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org,domainId);
		if(null == orgQuotas){

			throw new MessageCodeException(dto.getName(),null,"msg.domain.resource.quota.unset");
		}
		if(orgQuotas.getStatus() != 1)
			throw new MessageCodeException(dto.getName(),null,"msg.account.org.domain.disabled");

		// A null or -1 organization model count means unlimited; otherwise live services across
		// the whole organization must stay below it, so a limit of 5 with 5 live services refuses
		// the sixth.
		Integer res_limit = orgQuotas.getModelCount();
		if(null != res_limit && res_limit != -1){

			Integer org_count = serviceRepository.countByDepOrganizationAndDeleted(org,0);
			if(org_count >= res_limit){

				throw new MessageCodeException(dto.getName(),null,"msg.service.org.insufficient");
			}
		}

		// 校验员工部门配额
		if(depUsers.getType() == 3){
			// A department with no quota row is not limited. depName starts as the localized word
			// for department in lower case and is replaced by the name of the organization's
			// level-1 config; it only fills the error message.
			DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep,domainId);
			if(null != depQuotas){
				String depName = messageUtil.getMessage("msg.dep").toLowerCase();
				for(OrgConfig config:org.getOrgConfigs()){
					if( 1 == config.getLevel()){
						depName = config.getName();
						break;
					}
				}
				//校验配额
				if(null != depQuotas.getModelCount() && depQuotas.getModelCount() != -1){

					// Counts only this user's live services in this department and domain, so the
					// staff count limit applies per user rather than per department.
					Integer user_count = serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					if(null != user_count && user_count >= depQuotas.getModelCount())
						throw new MessageCodeException(dto.getName(),null,"msg.dep.resource.insufficient.error",new String[]{depName});
				}
				// 超出时长配额,不允许发布(小时 转换成 秒)
				if(null != depQuotas.getModelTime() && depQuotas.getModelTime() != -1){
					// Sums the run time (refer type 2) of this user in this department and domain
					// since the quota's timeStart, passed as epoch seconds; null means no rows and
					// counts as 0. modelTime is in hours, so a quota of 10 refuses once 36000
					// seconds are used.
					Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, userId, depId, domainId,depQuotas.getTimeStart().getTime()/1000);
					if (rUserDuration == null) {
						rUserDuration = 0L;
					}
					if (rUserDuration >= depQuotas.getModelTime() * 60 * 60) {
						throw new MessageCodeException(dto.getName(),null,"msg.dep.resource.time.insufficient.error",new String[]{depName});
					}
				}
			}
		}

		// dto.getPack() is a package id; the package must have status 1 and must not be deleted.
		PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPack(),1,0);
		if(null == pack)
			throw new MessageCodeException(dto.getName(),null,"msg.package.not.available");

		//免费组织跳过余额判断
		if(pack.getCost() > 0 && (null == org.getFree() || org.getFree() != 1)){

			Double balance = balancesRepository.sumBalance(org, 0);
			if( null == balance || balance <= 0 )
				throw new MessageCodeException(dto.getName(),null,"msg.org.balance.insufficient");
		}

		// One identity, tagged operate "create" and priority 0, feeds both the department and
		// organization resource check and, after the name and model version checks, the system
		// resource check. Their return values, if any, are not read, so a refusal has to surface
		// as an exception.
		ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(domain).organization(org).department(dep).user(user)
				.name(dto.getName()).pack(pack).replica(dto.getInstance()).priority(0).operate("create").build();
		commonService.judgeResource(identityDto);

		// Names must be unique among live services of the department; a duplicate raises
		// MessageJsonException with the inference type key as a message argument.
		Integer count = serviceRepository.countByNameAndDepartmentAndDeleted(dto.getName(),dep,0);
		if(count > 0)
			throw new MessageJsonException(dto.getName(),null,"msg.dep.resource.name.exist.error",new String[]{"msg.type.inference"});

		ModelVersion modelVersion = null;
		if(null != dto.getModelVersionId()){
			modelVersion = modelVersionRepository.findByIdAndDeleted(dto.getModelVersionId(), 0);
			if(null == modelVersion)
				throw new MessageCodeException(dto.getName(), null, "msg.model.version.not.exist");
		}

		//校验系统资源限制
		commonService.judgeSysResource(identityDto);

		// A UUID without hyphens gives a 32-character hex guid. It names the record and the
		// namespace, and its first 8 characters build the inference name, for example
		// isvc1a2b3c4d.
		String guid =UUID.randomUUID().toString().replace("-","");
		res.setGuid(guid);
		ServiceDeployRecord record = new ServiceDeployRecord();
		// copyProperties fills every same-named field from the request; the image is then
		// overwritten with the domain's registry host prefixed to the requested image.
		BeanUtils.copyProperties(dto, record);
		record.setInference("isvc"+guid.substring(0,8));
		// The access token is a JWT minted by InferenceService from the guid.
		record.setToken(inferenceService.genJwt(guid));
		record.setModelVersion(modelVersion);
		record.setGuid(guid);
		record.setPack(pack);
		record.setStatus(1);
		record.setDeleted(0);
		final String harborDomain = FactoryCollection.harborDomain(domainId);
		record.setImage(harborDomain+"/"+dto.getImage());
		// The record is saved before the service so that the service can reference it as current;
		// the back-reference to the service is set after both saves and is written at commit.
		serviceDeployRecordRepository.save(record);

		Service service = new Service();
		service.setDomain(domain);
		service.setDepartment(dep);
		service.setName(dto.getName());
		service.setUser(user);
		service.setDeleted(0);
		service.setCurrent(record);
		serviceRepository.save(service);
		record.setService(service);

		//创建namespace，pod
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCommit() {
				inferenceService.doCreate(domainId, guid, record.getId());
			}
		});

		return res;
	}

	/**
	 * Pages through the services of the caller's department in the current domain and builds one
	 * ServiceModel per service, mixing database fields with live request counters from the cluster
	 * and Quartz trigger times.
	 */
	@ApiOperation(value = "获取服务列表")
	@Transactional
	@RequestMapping(value = "/api/services", method = RequestMethod.POST)
	public ListResultResponse<ServiceModel> list(@RequestBody @Valid ServiceSortPageRequest dto) throws ApiException {
		// 查询列表
		ListResultResponse<ServiceModel> res = new ListResultResponse<>();
		Long domainId = ShiroUtils.getDomain();
		Long userId = ShiroUtils.getUserId();
		// A missing user gets an SC_MSG message, while a missing department below returns an empty
		// response with no list.
		if(userId == null){
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			return res;
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		// Without a DepUsers row the caller is treated as staff (type 3), so they only see their
		// own services.
		Integer level = 3;
		if (depUsers != null){
			level = depUsers.getType();
		}

		final Integer finalLevel = level;
		Specification<Service> spec = new Specification<Service>() {
			@Override
			public Predicate toPredicate(Root<Service> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
				final List<Predicate> predicates = new ArrayList<>(5);

				// Staff see only their own services, and other types see the whole department's.
				// The optional name substring, current-record status and creator id filters narrow
				// either view.
				if(finalLevel == 3) {
					predicates.add(cb.equal(root.get("user").as(User.class), user));
				}
				predicates.add(cb.equal(root.get("deleted"), 0));
				predicates.add(cb.equal(root.get("department"), dep));
				predicates.add(cb.equal(root.get("domain").get("id"),domainId));

				if(dto.getName() != null){

					predicates.add(cb.like(root.get("name"),"%"+dto.getName()+"%"));
				}
				if(dto.getStatus() != null){

					predicates.add(cb.equal(root.get("current").get("status"),dto.getStatus()));
				}
				if(dto.getUserId() != null){

					predicates.add(cb.equal(root.get("user").get("id"),dto.getUserId()));
				}


				return cb.and(predicates.toArray(new Predicate[]{}));
			}
		};

		Pageable pageable;
		// Pages are 1-based in the request, so page 1 with size 10 becomes PageRequest.of(0, 10).
		// timeSort 0 sorts by createdAt descending, any other value uses Spring's default
		// direction (ascending), and no timeSort sorts by id descending.
		if(dto.getTimeSort() != null)
			pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "createdAt");
		else
			pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
		Page<Service> pages = serviceRepository.findAll(spec,pageable);
		if(null != pages){

			List<Service> services = pages.getContent();
			res.setPages(pages.getTotalPages());
			res.setSize(pages.getTotalElements());
			List<ServiceModel> models = new ArrayList<>(services.size());
			// One Kubernetes client for the domain serves every service on the page.
			K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
			for(Service service:services){

				ServiceModel model = new ServiceModel();
				model.setId(service.getId());
				model.setName(service.getName());
				ServiceDeployRecord current = service.getCurrent();
				model.setInputType(current.getInputType());
				model.setToken(current.getToken());
				model.setImage(current.getImage());
				// A URL appears only after schedule has stored a node port. Images whose name
				// contains the checked substring get a predict path and inference mode 1; others
				// get a chat-completions path and mode 0. Both carry the domain's cluster address
				// as service_addr.
				if(null != current.getPort()) {
					// 根据镜像名中的'stablediffusion'识别StableDiffusion推理服务
					if (current.getImage().contains("stablediffusion")){
						model.setUrl("k8s/" + current.getPort() + "/v1/models/" + current.getInference() + ":predict?service_addr=" + FactoryCollection.k8sAddr(domainId));
						model.setInferenceMode(1);
					}
					else{
						model.setUrl("k8s/" + current.getPort() + "/v1/chat/completions?service_addr=" + FactoryCollection.k8sAddr(domainId));
						model.setInferenceMode(0);
					}
				}
				model.setInference(current.getInference());
				model.setHost(current.getInference()+"-"+current.getGuid()+".example.com");
				model.setStatus(current.getStatus());
				PackageInfoModel pack = BeanMapper.map(current.getPack(), PackageInfoModel.class);
				// Only packages with at least one GPU get a GPU type, taken from the GPU's charge
				// item.
				if(null != pack.getGpuNum() && pack.getGpuNum() > 0){

					pack.setGpuType(current.getPack().getGpu().getChargeItem());
				}
				model.setPack(pack);
				model.setCost(pack.getCost());
				model.setInstance(current.getInstance());
				model.setCreatedAt(service.getCreatedAt());
				model.setRemark(current.getRemark());
				model.setSeq(current.getGuid());

				model.setUserId(service.getUser().getId());
				model.setUsername(service.getUser().getUsername());
				model.setFullName(service.getUser().getName() == null ? service.getUser().getUsername() : service.getUser().getName());

				// 判断创建者离职，0非离职，1离职
				DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(service.getUser(),dep);
				if (resourceDepUser != null){
					model.setCreatorQuited(0);
				}else {
					model.setCreatorQuited(1);
				}

				// Adds up every run-time interval (refer type 2) of the service in milliseconds,
				// and an open interval runs up to now. Intervals of 90 and 30 minutes give
				// 7,200,000, formatted as 7200 seconds.
				long second = 0;
				List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferType(service.getId(), 2);
				if (!CollectionUtils.isEmpty(durations)){

					for(ReferDuration duration: durations){
						second += Optional.ofNullable(duration.getEnd()).orElse(new Date()).getTime() - duration.getStart().getTime();
					}
				}
				// Call state is the success count over the total count reported for the guid, for
				// example "8/10".
				model.setCallState(k8sFactory.requestSuccess(current.getGuid()) + "/" + k8sFactory.requestTotal(current.getGuid()));
				model.setDuration(TimeUtil.duration(second/1000));
				// Remaining time is shown only for records with an auto-stop duration and a live
				// trigger. Minutes are truncated, so 150 seconds left shows 2 minutes, 30 seconds
				// shows the under-one-minute text, and a fire time in the past shows nothing.
				// Scheduler errors are logged so that one trigger cannot fail the page.
				try{
					if(current.getDuration() != null && !StringUtils.isEmpty(current.getInference())){
						TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
						if(scheduler.checkExists(triggerKey)){
							Date fireTime = scheduler.getTrigger(triggerKey).getNextFireTime();
							if(fireTime != null){
								long min = (fireTime.getTime() - Instant.now().getMillis())/60000;
								if(min > 0){
									model.setRestTime(messageUtil.getMessage("msg.stop.after", new String[]{String.valueOf(min)}));
								}else if(min == 0){
									model.setRestTime(messageUtil.getMessage("msg.stop.in", new String[]{"1"}));
								}
							}
						}
					}
				}catch (Exception e){
					logger.error(e.getLocalizedMessage(), e);
				}

				String errorMessage = current.getErrorMessage();
				// Error text is withheld while the record is running (status 2).
				if(current.getStatus() != 2){
					model.setErrorMessage(errorMessage);
				}
				models.add(model);
			}

			res.setList(models);
		}

		return res;
	}

	/**
	 * Returns the details of one live service. Problems come back as a response code rather than
	 * an exception, except for errors raised by the scheduler or cluster calls.
	 */
	@ApiOperation(value = "获取服务详情", notes = "v3.6修改：返回参数url为相对地址")
	@Transactional
	@RequestMapping(value = "/api/service/{id}", method = RequestMethod.GET)
	public ServiceResponse service(@ApiParam(value = "服务id") @PathVariable("id") Long id) throws Exception{

		ServiceResponse res = new ServiceResponse();
		Long domainId = ShiroUtils.getDomain();
		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}

		DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user,service.getDepartment());
		Integer userType = 3;
		if (depOwner != null){
			userType = depOwner.getType();
		}
		// Permission is judged in the service's own department: a caller with no DepUsers row
		// there counts as staff, and staff who do not own the service get a redirect code.
		if (!userId.equals(service.getUser().getId()) && (userType.intValue() == 3)){
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}

		ServiceDeployRecord current = service.getCurrent();
		res.setInputType(current.getInputType());
		res.setInstance(current.getInstance());
		res.setRemark(current.getRemark());
		res.setStartedAt(current.getStartedAt());

		res.setUsername(service.getUser().getUsername());
		res.setFullName(service.getUser().getName() == null ? service.getUser().getUsername() : service.getUser().getName());

		// 判断创建者离职，0非离职，1离职
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(service.getUser(),dep);
		if (depUsers != null){
			res.setCreatorQuited(0);
		}else {
			res.setCreatorQuited(1);
		}

		res.setGuid(current.getGuid());
		res.setId(service.getId());
		res.setName(service.getName());
		res.setStatus(current.getStatus());
		// seq is the first 12 of the guid's 32 characters.
		res.setSeq(current.getGuid().substring(0, 12));
		res.setCreatedAt(service.getCreatedAt());
		ModelVersion modelVersion = current.getModelVersion();
		if(null != modelVersion){

			res.setModel(modelVersion.getName()+":"+modelVersion.getVersion());
		}
		else if(!StringUtils.isEmpty(current.getGitModelRepo()))
		{
			String[] modelSplit = current.getGitModelRepo().split("://");
			res.setModel(modelSplit[1].substring(modelSplit[1].lastIndexOf("/")+1, modelSplit[1].lastIndexOf(".")));
		}
		res.setImage(current.getImage());
		// Cost is the sum of type 3 payments recorded for this service and its owner.
		Double money = paymentRepository.sumByResourceIdAndTypeAndUser(service.getId(), 3,service.getUser());
		res.setCost(money);

		PackageInfoModel pack = BeanMapper.map(current.getPack(), PackageInfoModel.class);
		if(null != pack.getGpuNum() && pack.getGpuNum() > 0){
			pack.setGpuType(current.getPack().getGpu().getChargeItem());
		}
		res.setPack(pack);
		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		long second = 0;
		List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferType(service.getId(), 2);
		if (!CollectionUtils.isEmpty(durations)) {

			for (ReferDuration duration : durations) {
				second += Optional.ofNullable(duration.getEnd()).orElse(new Date()).getTime() - duration.getStart().getTime();
			}
		}
		res.setCallState(k8sFactory.requestSuccess(current.getGuid()) + "/" + k8sFactory.requestTotal(current.getGuid()));
		res.setDuration(TimeUtil.duration(second / 1000));
		// Same remaining-time rule as in list, but here scheduler errors propagate to the caller.
		if(current.getDuration() != null){
			TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
			if(scheduler.checkExists(triggerKey)){
				Date fireTime = scheduler.getTrigger(triggerKey).getNextFireTime();
				if(fireTime != null){
					long min = (fireTime.getTime() - Instant.now().getMillis())/60000;
					if(min > 0){
						res.setRestTime(messageUtil.getMessage("msg.stop.after", new String[]{String.valueOf(min)}));
					}else if(min == 0){
						res.setRestTime(messageUtil.getMessage("msg.stop.in", new String[]{"1"}));
					}
				}
			}
		}
		res.setToken(current.getToken());
		if(null != current.getPort()) {
			// 根据镜像名中的'stablediffusion'识别StableDiffusion推理服务
			if (current.getImage().contains("stablediffusion")){
				res.setUrl("k8s/" + current.getPort() + "/v1/models/" + current.getInference() + ":predict?service_addr=" + FactoryCollection.k8sAddr(domainId));
				res.setInferenceMode(1);
			}
			else{
				res.setUrl("k8s/" + current.getPort() + "/v1/chat/completions?service_addr=" + FactoryCollection.k8sAddr(domainId));
				res.setInferenceMode(0);
			}

		}
		res.setInference(current.getInference());
		res.setHost(current.getInference()+"-"+current.getGuid()+".example.com");
		// Names the container whose logs the log endpoints search, matching the container used for
		// metrics.
		res.setLogContainer("kserve-container");
		return res;
	}

	/**
	 * Returns at most one usage sample per pod in the service's namespace. Each sample comes from
	 * the first ready container named kserve-container, with CPU and memory usage computed using
	 * the package's CPU count and GPU metrics read for the pod's node. Pods without such a ready
	 * container are left out.
	 */
	@ApiOperation(value = "实时监控")
	@Transactional
	@GetMapping(value = "api/service/{id}/metrics")
	public ListResultResponse<InstantMetricModel> metric(@ApiParam(value = "服务id") @PathVariable("id") Long id) throws Exception {

		ListResultResponse<InstantMetricModel> res = new ListResultResponse<>();
		Long domainId = ShiroUtils.getDomain();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_MSG);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}
		// A caller with no bound department gets an empty response.
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			return res;
		}
		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		ServiceDeployRecord current = service.getCurrent();
		String namespace = current.getGuid();
		List<V1Pod> podList = k8sFactory.listPods(namespace);
		if(null != podList && podList.size() > 0){

			List<InstantMetricModel> models = new ArrayList<>(podList.size());
			// The list is attached before it is filled, so the response carries whatever pods
			// qualified, or an empty list when none did.
			res.setList(models);
			PricePackage pack = current.getPack();
			for(V1Pod pod:podList){

				List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
				if(null != containerStatuses){
					for(V1ContainerStatus status:containerStatuses){
						if("kserve-container".equals(status.getName()) && status.getReady()){
							InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getName(),"kserve-container",pack.getCpuNum());
							model.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(), pod.getSpec().getNodeName()));
							models.add(model);
							break;
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Soft-deletes the listed services; ids that are not live are ignored. For each service, the
	 * caller must pass the member permission check for service:delete given their account type and
	 * ownership. The first refusal throws, so the database changes of the whole request roll back.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.remove.service")
	@ApiOperation(value = "删除服务")
	@Transactional
	@RequestMapping(value = "/api/service", method = RequestMethod.PUT)
	public ResultResponse remove(@RequestBody @Valid IdsRequest dto) throws ApiException {

		ResultResponse res = new ResultResponse();
		List<Service> services = serviceRepository.findByIdInAndDeleted(dto.getIds(),0);
		// 在实体写入前先把名称、guid拼凑好
		StringBuilder resourceNames = new StringBuilder();
		StringBuilder resourceGuids = new StringBuilder();
		for(Service resource:services) {
			resourceNames.append(",").append(resource.getName());
			resourceGuids.append(",").append(resource.getCurrent().getGuid());
		}

		// Each name and guid is prefixed with a comma and substring(1) drops the first one, so
		// services a and b give entity "a,b". With no services, both fields stay unset.
		if(resourceNames.length() > 1 && resourceGuids.length() > 1) {
			res.setEntity(resourceNames.substring(1));
			res.setGuid(resourceGuids.substring(1));
		}

		Long domainId = ShiroUtils.getDomain();
		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(null,null, "msg.account.dep.unauthenticated");
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		if(!services.isEmpty()){

			K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

			for(Service service: services){
				if(DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(service.getUser().getId()), "service:delete", depId)){
					List<ServiceDeployRecord> deployRecords = serviceDeployRecordRepository.findByServiceIdAndDeleted(service.getId(),0);
					// Every live deploy record of the service, not only the current one, loses its
					// trigger and namespace and is soft-deleted. Billing and run-time rows are
					// keyed by service id, so the first podPrePostHandler call closes them all and
					// later calls find none open.
					for(ServiceDeployRecord record : deployRecords){

						stopTrigger(record.getInference());
						k8sFactory.deleteNamespace(record.getGuid());
						record.setDeleted(1);

						podPrePostHandler(service.getId(), record.getGuid(), k8sFactory);
					}
					service.setDeleted(1);
				} else {
					throw new MessageCodeException(null,null, "msg.account.unauthorized");
				}
			}
		}

		return res;
	}

	/**
	 * Moves every live deploy record of the service to stopping (-2), closes billing and run time,
	 * removes its auto-stop trigger, scales the predictor deployment to zero and deletes its pods.
	 * Kubernetes failures are logged, not rethrown, so the database changes still commit. Called
	 * from stop through this, it runs inside stop's transaction.
	 */
	@Transactional
	public void stopK8sInferenceService(Long serviceId) throws ApiException{

		Service service = serviceRepository.findOne(serviceId);
		List<ServiceDeployRecord> deployRecords = serviceDeployRecordRepository.findByServiceIdAndDeleted(serviceId, 0);
		K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
		for(ServiceDeployRecord record : deployRecords){
			// 设置为停止中状态
			record.setStatus(-2);
			record.setErrorMessage(null);
			try {
				podPrePostHandler(service.getId(), record.getGuid(), k8sFactory);
			}catch (ApiException e){
				logger.info("deleteK8sInferenceService-0:{}",e.getResponseBody());
			}
			stopTrigger(record.getInference());
			try{
				// The deployment name is the inference name plus -predictor-default, inside the
				// guid namespace. Zero replicas keep it from starting new pods, and deletePods
				// removes the existing ones.
				k8sFactory.editDeploymentReplicas(record.getInference()+"-predictor-default", record.getGuid(), 0);
				k8sFactory.deletePods(record.getGuid());
			}catch (Exception e){
				logger.info("deleteK8sInferenceService-1:{}",e.getMessage());
			}
		}
	}

	/**
	 * 中止计时器
	 * @param triggerName 计时器名称
	 */
	public void stopTrigger(String triggerName) {
		try {
			TriggerKey triggerKey = TriggerKey.triggerKey(triggerName);
			if (scheduler.checkExists(triggerKey)) {
				scheduler.unscheduleJob(triggerKey);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Grants access to the service's owner, or to any member of the service's department whose
	 * type is not staff (3). With no logged-in user, access is denied.
	 */
	private boolean canAccess(Service service) {
		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			return false;
		}
		DepUsers depOwner = depUsersRepository.findByUserAndDepartment(userRepository.findOne(userId), service.getDepartment());
		return userId.equals(service.getUser().getId()) || (depOwner != null && depOwner.getType() != 3);
	}

	/**
	 * Stops the current deployment after checking the caller's service:start permission; stopAt
	 * set here later bounds the log search window.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.stop.service")
	@ApiOperation(value = "停止服务")
	@Transactional
	@RequestMapping(value = "/api/service/{id}/stop", method = RequestMethod.PUT)
	public ResultResponse stop(@ApiParam(value = "服务id") @PathVariable("id") Long id) throws ApiException {

		ResultResponse res = new ResultResponse();
		Service service = serviceRepository.findByIdAndDeleted(id,0);
		if(null == service)
			throw new MessageCodeException(null, null,"msg.service.not.exist");

		res.setEntity(service.getName());
		ServiceDeployRecord current = service.getCurrent();
		// stopAt is set before the permission check; a refusal throws and the transaction rolls
		// the change back with the rest.
		current.setStopAt(new Date());
		res.setGuid(current.getGuid());
		Long userId = ShiroUtils.getUserId();
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.account.dep.unauthenticated");
		}
		User user = userRepository.findOne(userId);
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(service.getUser().getId()), "service:start", depId)){
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.account.unauthorized");
		}
		this.stopK8sInferenceService(id); // 在此统一处理service部署记录status和计时器
		return res;
	}

	//服务停止或删除后，结束物料计费和运行时长记录
	public void podPrePostHandler(Long service, String guid, K8sFactory k8sFactory) throws ApiException{
		Date now = new Date();
		//结束物料计费
		List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service, 3);
		if(null != materials){
		    for(Materials material:materials){
				material.setLastedAt(now);
				material.setOperation(null);
		    }
		}
		int call_success = k8sFactory.requestSuccess(guid);
		int call_total = k8sFactory.requestTotal(guid);
		List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(service, 2);
		if(durations != null){
			for(ReferDuration duration: durations){
				duration.setEnd(now);
				if(null == duration.getRequestSuccess()){
					duration.setRequestSuccess(call_success);
				}
				if(null == duration.getRequestTotal()){
					duration.setRequestTotal(call_total);
				}
			}
		}
	}

	/**
	 * Brings the current deployment back up without creating a new record, after the same
	 * permission, balance, staff hours and resource checks as creation. The status returns to 1
	 * and the deployment is scaled to the stored instance count; schedule later promotes the
	 * record and opens new billing.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.start.service")
	@ApiOperation(value = "启动服务")
	@Transactional
	@RequestMapping(value = "/api/service/{id}/start", method = RequestMethod.PUT)
	public ResultResponse start(@ApiParam(value = "服务id") @PathVariable("id") Long id) throws ApiException, InterruptedException {

		ResultResponse res = new ResultResponse();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service)
			throw new MessageCodeException(null, null,"msg.service.not.exist");
		res.setEntity(service.getName());
		res.setGuid(service.getCurrent().getGuid());

		Long domainId = ShiroUtils.getDomain();
		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.account.dep.unauthenticated");
		}

		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers currentUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		if(!DepartmentController.isMemberDepPermission(currentUsers.getType(), userId.equals(service.getUser().getId()), "service:start", depId)){
			throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.account.unauthorized");
		}

		Organization org = dep.getOrgConfig().getOrganization();
		ServiceDeployRecord current = service.getCurrent();


		//免费组织跳过余额判断
		if( current.getPack().getCost() > 0 && (null == org.getFree() || org.getFree() != 1)){
			Double balance = balancesRepository.sumBalance(org, 0);
			if( null == balance || balance <= 0 )
				throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.org.balance.insufficient");
		}

		//校验员工部门剩余时长，账号类型为员工才校验
		DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(service.getUser().getId(), depId);
		if(depUsers != null && depUsers.getType() == 3){
			DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep,domainId);
			if(null != depQuotas && null != depQuotas.getModelTime() && depQuotas.getModelTime() != -1){

				//部门内员工超出时长配额，不允许启动
				Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, service.getUser().getId(), depId, domainId, depQuotas.getTimeStart().getTime()/1000);
				if (rUserDuration == null) {
					rUserDuration = 0L;
				}
				if (rUserDuration >= depQuotas.getModelTime() * 60 * 60) {
					String depName = messageUtil.getMessage("msg.dep").toLowerCase();
					for(OrgConfig config:org.getOrgConfigs()){
						if( 1 == config.getLevel()){
							depName = config.getName();
							break;
						}
					}
					throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.dep.resource.time.insufficient.error",new String[]{depName});
				}
			}

		}

		// Unlike creation, the identity carries the existing guid and operate "start", together
		// with the record's current package and instance count.
		ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(service.getDomain()).organization(org).department(dep).user(service.getUser())
				.name(service.getName()).guid(current.getGuid()).pack(current.getPack()).replica(current.getInstance()).priority(0).operate("start").build();
		commonService.judgeResource(identityDto);

		//校验系统资源限制
		commonService.judgeSysResource(identityDto);

		current.setStatus(1);
		current.setErrorMessage(null);
		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		// Scales the predictor deployment in the guid namespace back to the record's instance
		// count.
		k8sFactory.editDeploymentReplicas(current.getInference()+"-predictor-default", current.getGuid(), current.getInstance());
		return res;
	}


	/**
	 * Returns the settings of the current record for editing: every same-named readable property
	 * is copied first, then the ids, names, model details, package and script are set explicitly.
	 * Access follows canAccess, and refusals come back as SC_MSG.
	 */
	@ApiOperation(value = "获取服务基本信息")
	@Transactional
	@RequestMapping(value = "/api/service/{id}/info", method = RequestMethod.GET)
	public ServiceBaseInfoResponse serviceBaseInfo(@ApiParam(value = "服务id") @PathVariable("id") Long id) {

		ServiceBaseInfoResponse res = new ServiceBaseInfoResponse();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_MSG);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}
		if(!canAccess(service)){
			res.setCode(Constants.SC_MSG);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}
		ServiceDeployRecord current = service.getCurrent();
		// Because copyProperties matches by name, any record property that the response also
		// declares reaches the client without further code.
		BeanUtils.copyProperties(current, res);
		res.setId(service.getId());
		res.setName(service.getName());
		ModelVersion modelVersion = current.getModelVersion();
		if(null != modelVersion){

			res.setModel(modelVersion.getName());
			res.setModelId(modelVersion.getModel().getId());
			res.setModelVersion(modelVersion.getVersion());
			res.setModelVersionId(modelVersion.getId());

		}
		// 未使用内置模型时，从git地址中取模型名
		else if (!StringUtils.isEmpty(current.getGitModelRepo())) {
			String[] modelSplit = current.getGitModelRepo().split("://");
			res.setModel(modelSplit[1].substring(modelSplit[1].lastIndexOf("/")+1, modelSplit[1].lastIndexOf(".")));
		}
		res.setPack(BeanMapper.map(current.getPack(), PackageInfoModel.class));
		res.setInferenceCode(current.getCode());
		return res;
	}

	/**
	 * Returns the inference script stored on the current record to the owner or to non-staff
	 * members of its department; other callers get an exception.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.get.service.code")
    @ApiOperation(value = "获取推理脚本代码-v3.4新增")
    @Transactional
    @RequestMapping(value = "/api/service/{id}/code", method = RequestMethod.GET)
    public InferenceCodeResponse getCode(@ApiParam(value = "服务id") @PathVariable("id") Long id) {

        InferenceCodeResponse res = new InferenceCodeResponse();
        Service service = serviceRepository.findByIdAndDeleted(id, 0);
        if(null == service){
            throw new MessageCodeException(null, null,"msg.service.not.exist");
        }
        ServiceDeployRecord current = service.getCurrent();
        res.setEntity(service.getName());
        res.setGuid(current.getGuid());
        if(!canAccess(service)){
            throw new MessageCodeException(service.getName(), current.getGuid(), "msg.account.unauthorized");
        }
        res.setInferCode(current.getCode());

        return res;
    }

	/**
	 * Redeploys with a new script. The current record is cloned under a new guid, inference name
	 * and token, saved without a port, and made current; cluster objects are built after commit.
	 * Every other live record of the service is then torn down. Any failure in these steps is
	 * logged and rethrown as a code-update error, and rollbackFor also covers checked exceptions.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.update.service.code")
	@ApiOperation(value = "更新推理脚本-v3.4新增")
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(value = "/api/service/{id}/code", method = RequestMethod.PUT)
	public ResultResponse updateCode(
		@ApiParam(value = "服务id")
		@PathVariable("id") Long id,
		@RequestBody @Valid InferenceCodeRequest code
	) {
		ResultResponse res = new ResultResponse();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){
			throw new MessageCodeException(null, null,"msg.service.not.exist");
		}
		ServiceDeployRecord current = service.getCurrent();
		res.setEntity(service.getName());
		res.setGuid(current.getGuid());

		Long domainId = ShiroUtils.getDomain();
		Long userId = ShiroUtils.getUserId();
		Long depId = ShiroUtils.getDepartmentId();
		User user = userRepository.findOne(userId);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,department);
		if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(service.getUser().getId()), "service:upload", depId)){
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.account.unauthorized");
		}
		try {
			String guid =UUID.randomUUID().toString().replace("-","");
			ServiceDeployRecord record = new ServiceDeployRecord();
			// 1.复制部署记录信息
			BeanUtils.copyProperties(current,record);
			// 2.部署记录内部分属性初始化
			record.setInference("isvc"+guid.substring(0,8));
			record.setToken(inferenceService.genJwt(guid));
			// Clearing the copied id makes save insert a new row instead of overwriting the
			// current record.
			record.setId(null);
			record.setStatus(1);
			record.setErrorMessage(null);
			record.setGuid(guid);
			record.setDeleted(0);
			// 3.补充修改后的推理脚本
			record.setCode(code.getCode());
			// 端口号置空，由调度任务重新获取
			record.setPort(null);
			// 4.保存部署记录
			serviceDeployRecordRepository.save(record);
			// 5.事务提交后，执行部署流程
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

				@Override
				public void afterCommit() {
					inferenceService.doCreate(domainId, guid, record.getId());
				}
			});
			K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
			service.setCurrent(record);
			// 6.关闭旧版本服务
			List<ServiceDeployRecord> deployRecords = serviceDeployRecordRepository
					.findByServiceIdAndDeletedAndIdNot(service.getId(), 0, record.getId());
			// Only the new record is excluded, so the previous current record is among those torn
			// down.
			for (ServiceDeployRecord sdr : deployRecords) {
				stopTrigger(sdr.getInference());
				k8sFactory.deleteNamespace(sdr.getGuid());
				sdr.setDeleted(1);
				podPrePostHandler(service.getId(), sdr.getGuid(), k8sFactory);
			}
			return res;
		} catch (Exception e) {
			logger.info(e.getMessage(), e.getCause());
			throw new MessageCodeException(service.getName(), current.getGuid(), "msg.modelservice.code.update.error");
		}
    }

	/**
	 * Replaces the whole deployment. After the permission, unique-name, package and balance
	 * checks, every live record is torn down and a new record built from the request becomes
	 * current, with the creation of cluster objects deferred to commit.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.edit.service")
	@ApiOperation(value = "修改服务")
	@Transactional
	@RequestMapping(value = "/api/service/{id}/edit", method = RequestMethod.PUT)
	public ResultResponse edit(@ApiParam(value = "服务id") @PathVariable("id") Long id,
							   @RequestBody @Valid ServiceRequest dto) throws ApiException, InterruptedException {

		ResultResponse res = new ResultResponse();
		res.setEntity(dto.getName());
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service)
			throw new MessageCodeException(null, null,"msg.service.not.exist");
		ServiceDeployRecord current = service.getCurrent();
		res.setGuid(current.getGuid());
		Long domainId = ShiroUtils.getDomain();
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.account.dep.unauthenticated");
		}

		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(service.getUser().getId()), "service:edit", depId)){
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.account.unauthorized");
		}

		// Uniqueness excludes this service's own id, so keeping the same name passes.
		Integer count = serviceRepository.countByNameAndDepartmentIdAndDomainIdAndDeletedAndIdNot(dto.getName(), depId, domainId, 0,service.getId());
		if(count > 0){
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.service.name.exist");
		}

		Organization org = dep.getOrgConfig().getOrganization();
		PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPack(),1,0);
		if(null == pack)
			throw new MessageCodeException(service.getName(),current.getGuid(),"msg.package.not.available");

		//免费组织跳过余额判断
		if(pack.getCost() > 0 && (null == org.getFree() || org.getFree() != 1)){

			Double balance = balancesRepository.sumBalance(org, 0);
			if( null == balance || balance <= 0 )
				throw new MessageCodeException(service.getName(),current.getGuid(),"msg.org.balance.insufficient");
		}

		ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(service.getDomain()).organization(org).department(dep).user(service.getUser())
				.name(dto.getName()).guid(current.getGuid()).pack(current.getPack()).replica(current.getInstance()).priority(0).build();

		// For a record that is requested or running (status 1 or 2), the check is for scaling from
		// the current package and count to the requested ones. Otherwise the requested package and
		// count are checked as a fresh allocation. The system check that follows always compares
		// the current and requested packages.
		if (current.getStatus() == 1 || current.getStatus() == 2) {
			commonService.judgeScaleResource(identityDto,pack,dto.getInstance());
		} else {
			commonService.judgeResource(ResourceIdentityDto.builder().domain(service.getDomain()).organization(org).department(dep).user(service.getUser())
					.name(dto.getName()).guid(current.getGuid()).pack(pack).replica(dto.getInstance()).priority(0).build());
		}
		//校验系统资源限制
		inferenceService.judgeSysScaleResource(service.getDomain(), current.getGuid(), current.getPack(), pack, dto.getInstance());

		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		// Teardown comes before the new record is saved, so the old namespaces are already being
		// deleted by the time the new deployment is created after commit.
		List<ServiceDeployRecord> deployRecords = serviceDeployRecordRepository.findByServiceIdAndDeleted(service.getId(),0);
		for(ServiceDeployRecord record : deployRecords){

			stopTrigger(record.getInference());
			k8sFactory.deleteNamespace(record.getGuid());
			record.setDeleted(1);

			podPrePostHandler(service.getId(), record.getGuid(), k8sFactory);
		}

		String guid =UUID.randomUUID().toString().replace("-","");
		service.setName(dto.getName());
		ServiceDeployRecord record = new ServiceDeployRecord();
		// Fields come from the request, not the old record. The model version is looked up only
		// when an id is given, and the image gets the domain's registry host prefix as in create.
		BeanUtils.copyProperties(dto,record);
		if(null != dto.getModelVersionId()){
			ModelVersion modelVersion = modelVersionRepository.findByIdAndDeleted(dto.getModelVersionId(), 0);
			record.setModelVersion(modelVersion);
		}
		record.setPack(pack);
		record.setStatus(1);
		record.setErrorMessage(null);
		record.setService(service);
		record.setGuid(guid);
		record.setInference("isvc"+guid.substring(0,8));
		record.setToken(inferenceService.genJwt(guid));
		record.setDeleted(0);
		final String harborDomain = FactoryCollection.harborDomain(domainId);
		record.setImage(harborDomain+"/"+dto.getImage());
		serviceDeployRecordRepository.save(record);
		service.setCurrent(record);

		//创建namespace，pod
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCommit() {
				inferenceService.doCreate(domainId, guid, record.getId());
			}
		});

		return res;
	}

	/**
	 * Renames a service using the name taken from the path. It must be unique among the
	 * department's live services in the domain, other than this one, and the caller needs the
	 * service:name permission.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.update.name")
	@ApiOperation(value = "修改服务名称")
	@Transactional
	@RequestMapping(value = "/api/service/{id}/{name}", method = RequestMethod.PUT)
	public ServiceResponse update(@ApiParam(value = "服务id") @PathVariable("id") Long id,
			  					  @ApiParam(value = "服务新名称") @PathVariable("name") String name) throws Exception {

		ServiceResponse res = new ServiceResponse();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}
		res.setEntity(service.getName());
		res.setGuid(service.getCurrent().getGuid());
		Long domainId = ShiroUtils.getDomain();
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.account.dep.unauthenticated");
		}

		Long userId = ShiroUtils.getUserId();
		User user = userRepository.findOne(userId);
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(service.getUser().getId()), "service:name", depId)){
			throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.account.unauthorized");
		}
		Integer count = serviceRepository.countByNameAndDepartmentIdAndDomainIdAndDeletedAndIdNot(name, depId, domainId, 0,service.getId());
		if(count > 0){
			throw new MessageCodeException(service.getName(),service.getCurrent().getGuid(),"msg.service.name.exist");
		}
		service.setName(name);
		return res;
	}

	/**
	 * The remark is stored on the current deploy record; the owner or non-staff members of the
	 * service's department may change it.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.update.remark")
	@ApiOperation(value = "修改服务备注")
	@Transactional
	@RequestMapping(value = "/api/service/remark", method = RequestMethod.PUT)
	public ServiceResponse updateRemark(@RequestBody @Valid RemarkUpdateRequest dto) {

		ServiceResponse res = new ServiceResponse();
		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			throw new MessageCodeException(null,null,"msg.account.unauthenticated");
		}
		Service service = serviceRepository.findByIdAndDeleted(dto.getId(), 0);
		if(null == service){

			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}
		if(!canAccess(service)){
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}
		ServiceDeployRecord current = service.getCurrent();
		current.setRemark(dto.getRemark());
		res.setEntity(service.getName());
		res.setGuid(current.getGuid());
		return res;
	}

	/**
	 * Searches the service's container logs in a window tied to the current record's lifetime. The
	 * start is the later of the record's creation and the requested start. The end is the
	 * requested end, unless the record stopped earlier, in which case it becomes the stop time
	 * plus one hour. A stop two hours before the requested end therefore ends the window one hour
	 * after the stop.
	 */
	@ApiOperation(value = "模型服务日志", notes = "v3.3修改接口传参-新增参数scrollId")
	@Transactional(readOnly = true)
	@PostMapping("/api/service/{id}/log")
	public LogResponse log(
			@ApiParam(value = "服务id") @PathVariable("id") Long id,
			@RequestBody LogSearchRequest dto,
			HttpServletRequest request
	) throws ApiException, IOException {

		LogResponse res = new LogResponse();
		// RequestContext resolves the failure message in the request's locale.
		RequestContext context = new RequestContext(request);

		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_MSG);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}
		if(!canAccess(service)){
			res.setCode(Constants.SC_MSG);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}
		// Any failure from here, including the search itself, becomes an SC_MSG response instead
		// of an exception.
		try {

			ServiceDeployRecord current = service.getCurrent();
			Date start = Optional.ofNullable(current.getCreatedAt()).orElse(dto.getStart());
			Date end = Optional.ofNullable(current.getStopAt()).orElse(dto.getEnd());
			if(dto.getStart() != null){
				start = start.after(dto.getStart())?start:dto.getStart();
			}
			if(dto.getEnd() != null){
				// 结束时间早于请求的结束时间时，延后一小时
				end = end.before(dto.getEnd())? new Date(end.getTime() + 3600 * 1000):dto.getEnd();
			}
			long domain = ShiroUtils.getDomain();
			res = ElasticsearchUtils.query(domain, current.getGuid(), "kserve-container", dto.getKeyword(), start, end, dto.getScrollId(), dto.getSize());
		} catch (Exception e) {

			logger.error(e.getMessage(),e);
			res.setCode(Constants.SC_MSG);
			res.setMessage(context.getMessage("msg.service.log.error"));
		}
		return res;
	}

	/**
	 * Streams the logs of the same window that log computes, using the guid and name already
	 * placed on the response; missing or forbidden services throw instead of returning a code.
	 */
	@LogAnnotation(type = 5, msgExpression = "msg.download.log")
	@ApiOperation(value = "模型服务日志下载")
	@Transactional(readOnly = true)
	@PostMapping("/api/service/{id}/log/download")
	public LogResponse logDownload(
			@ApiParam(value = "服务id") @PathVariable("id") Long id,
			@RequestBody LogSearchRequest dto,
			HttpServletRequest request,
			HttpServletResponse response
	) throws Exception {

		LogResponse res = new LogResponse();
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){
			throw new MessageCodeException(null, null,"msg.service.not.exist");
		}
		if(!canAccess(service)){
			throw new MessageCodeException(service.getName(), null, "msg.account.unauthorized");
		}
		res.setEntity(service.getName());
		ServiceDeployRecord current = service.getCurrent();
		res.setGuid(current.getGuid());
		Date start = Optional.ofNullable(current.getCreatedAt()).orElse(dto.getStart());
		Date end = Optional.ofNullable(current.getStopAt()).orElse(dto.getEnd());
		if(dto.getStart() != null){
			start = start.after(dto.getStart())?start:dto.getStart();
		}
		if(dto.getEnd() != null){
			// 结束时间早于请求的结束时间时，延后一小时
			end = end.before(dto.getEnd())? new Date(end.getTime() + 3600 * 1000):dto.getEnd();
		}
		ElasticsearchUtils.downloadLog(request, response, res.getGuid(), "kserve-container", res.getEntity(), start, end);
		return res;
	}


	/**
	 * Describes the current record, then each record in the service's deploy record list with its
	 * model, instance count, start time, status and package; only a logged-in user is required.
	 */
	@ApiOperation(value = "配置记录")
	@Transactional(readOnly = true)
	@GetMapping(value = "api/service/{id}/history")
	public ServiceDeployRecordResponse history(@PathVariable("id") Long id) {

		ServiceDeployRecordResponse res = new ServiceDeployRecordResponse();
		Long userId = ShiroUtils.getUserId();
		if(userId == null){
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Service service = serviceRepository.findByIdAndDeleted(id, 0);
		if(null == service){

			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.service.not.exist"));
			return res;
		}

		ServiceDeployRecord current = service.getCurrent();
		ModelVersion modelVersion = current.getModelVersion();
		if(null != modelVersion){

			res.setModelName(modelVersion.getName());
			res.setModelVersionId(modelVersion.getId());
			res.setModelVersion(modelVersion.getVersion());
			res.setModelId(modelVersion.getModel().getId());
		}
		// This is not an else branch, so when a record has both a model version and a git
		// repository, the name taken from the git address replaces the version's name.
		if(!StringUtils.isEmpty(current.getGitModelRepo())) { // 本次部署时，没使用内置模型，使用git url
			String[] modelSplit = current.getGitModelRepo().split("://");
			res.setModelName(modelSplit[1].substring(modelSplit[1].lastIndexOf("/")+1, modelSplit[1].lastIndexOf(".")));
		}
		res.setInstance(current.getInstance());
		res.setStatus(current.getStatus());

		PackageInfoModel pack = BeanMapper.map(current.getPack(), PackageInfoModel.class);
		if(null != pack.getGpuNum() && pack.getGpuNum() > 0){

			pack.setGpuType(current.getPack().getGpu().getChargeItem());
		}
		res.setPack(pack);
		List<ServiceDeployRecord> deployRecords = service.getDeployRecords();
		if(null != deployRecords && deployRecords.size() > 0){

			List<ServiceDeployRecordModel> models = new ArrayList<>();
			for(ServiceDeployRecord deployRecord:deployRecords){

				ServiceDeployRecordModel model = new ServiceDeployRecordModel();
				ModelVersion version = deployRecord.getModelVersion();
				if(null != version){

					model.setModelName(version.getName());
					model.setModelVersionId(version.getId());
					model.setModelVersion(version.getVersion());
					model.setModelId(version.getModel().getId());
				}
				else if(!StringUtils.isEmpty(deployRecord.getGitModelRepo())) { // 本次部署时，没使用内置模型，使用git url
					String[] modelSplit = deployRecord.getGitModelRepo().split("://");
					model.setModelName(modelSplit[1].substring(modelSplit[1].lastIndexOf("/")+1, modelSplit[1].lastIndexOf(".")));
				}
				model.setInstance(deployRecord.getInstance());
				model.setCreateAt(deployRecord.getStartedAt());
				model.setStatus(deployRecord.getStatus());
				PackageInfoModel packageInfoModel = BeanMapper.map(deployRecord.getPack(), PackageInfoModel.class);
				if(null != packageInfoModel.getGpuNum() && packageInfoModel.getGpuNum() > 0){

					packageInfoModel.setGpuType(deployRecord.getPack().getGpu().getChargeItem());
				}
				model.setPack(packageInfoModel);
				models.add(model);
			}

			res.setHistory(models);
		}

		return res;
	}



	/**
	 * Answers whether the caller may create another service by repeating create's organization and
	 * staff department checks without throwing. Each failure returns SC_MSG with a message, and
	 * success returns SC_OK; package, balance and cluster resource checks are not part of it.
	 */
	@ApiOperation(value = "模型服务-资源是否可用")
	@Transactional
	@RequestMapping(value = "/api/model/quota", method = RequestMethod.GET)
	public ResultResponse modelQuota() {

		ResultResponse res = new ResultResponse();

		Long domainId = ShiroUtils.getDomain();
		Domain domain = domainRepository.findByIdAndDeleted(domainId,0);
		if(null == domain){

			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		Long userId = ShiroUtils.getUserId();
		if(userId == null){
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		// 校验组织在当前域的配额
		Organization org = dep.getOrgConfig().getOrganization();
		OrganizationQuotas orgQuotas =  organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
		if(null == orgQuotas){

			res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		if(orgQuotas.getStatus() != 1){

			res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// 组织配额
		Integer model_limit = orgQuotas.getModelCount();
		if(null != model_limit && model_limit != -1){

			Integer org_count = serviceRepository.countByDepOrganizationAndDeleted(org,0);
			if(org_count >= model_limit){

				res.setCode(Constants.SC_MSG);
				res.setMessage(messageUtil.getMessage("msg.model.org.insufficient"));
				return res;
			}
		}
		// A caller with no DepUsers row is not treated as staff here, so no department quota
		// applies to them.
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
		//校验部门剩余资源，账号类型为员工才校验
		if(depUsers != null && depUsers.getType() == 3){
			DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep,domainId);
			if(null != depQuotas){

				String depName = messageUtil.getMessage("msg.dep").toLowerCase();
				for(OrgConfig config:org.getOrgConfigs()){
					if( 1 == config.getLevel()){
						depName = config.getName();
						break;
					}
				}

				if(null != depQuotas.getModelCount() && depQuotas.getModelCount() != -1){

					Integer user_count = serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(dep, 0, domain, user);
					if(null != user_count && user_count >= depQuotas.getModelCount()){

						res.setMessage(messageUtil.getMessage("msg.dep.resource.insufficient.error",new String[]{depName}));
						res.setCode(Constants.SC_MSG);
						return res;
					}

				}

				// 校验配置时间额度
				if(null != depQuotas.getModelTime() && depQuotas.getModelTime() != -1){
					// Same hours-to-seconds rule as create: a quota of 2 hours refuses once 7200
					// seconds are used.
					Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2, userId, depId, domainId,depQuotas.getTimeStart().getTime()/1000);
					if (rUserDuration == null) {
						rUserDuration = 0L;
					}
					if (rUserDuration >= depQuotas.getModelTime() * 60 * 60) {
						res.setMessage(messageUtil.getMessage("msg.dep.resource.time.insufficient.error",new String[]{depName}));
						res.setCode(Constants.SC_MSG);
						return res;
					}
				}
			}
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

	/**
	 * Reconciles each service returned by findSchedule with its pods and updates the current
	 * record within one transaction. A failure for one service is logged and stored as that
	 * record's error message, and the loop moves on to the next service.
	 */
	@Transactional
	public void schedule(){

		List<Service> services = serviceRepository.findSchedule();
		if(null != services && services.size() > 0){

			ServiceDeployRecord current = null;
			for(Service svc: services){
				try {
					current = svc.getCurrent();
					final K8sFactory k8sFactory = FactoryCollection.k8sFactory(svc.getDomain().getId());
					String guid = current.getGuid();
					// Pods are listed in the namespace named by the current guid; an empty or null
					// list falls through to the no-pod counting below.
					List<V1Pod> pods = k8sFactory.listPods(guid);

					if(null != pods && !pods.isEmpty()){

						// The predictor's cluster Service is switched to NodePort and the first
						// port's node port is stored, which is what makes URLs appear in list and
						// service. An ApiException is logged, and the next call tries again while
						// the port stays null.
						if(current.getPort() == null){
							String Infsvc = current.getInference()+"-predictor-default";

							try {

								V1Service service = k8sFactory.coreV1Api.readNamespacedService(Infsvc, guid, null);
								service.getSpec().type("NodePort");
								service = k8sFactory.coreV1Api.replaceNamespacedService(Infsvc, guid, service, null, null, null, null);
								current.setPort(service.getSpec().getPorts().get(0).getNodePort());
							}catch (ApiException e){
								logger.warn(e.getResponseBody());
							}
						}

						String phase = null;
						OffsetDateTime startedAtLast = null;
						forPods:
						for(V1Pod pod:pods){

							// phase ends up holding the last pod's phase unless a later step
							// clears it, and only a final Running value promotes the record.
							phase = pod.getStatus().getPhase();
							if(!"Running".equals(phase)){

								// A pod that is not running gets three grace polls: the first
								// three calls raise the count to 3 and stop scanning. On the
								// fourth call, a Pending pod whose PodScheduled condition mentions
								// Insufficient, minAvailable or fit failed marks the record -9
								// with that message. Then probe.remove resets the count, so the
								// cycle starts again.
								if(!probe.containsKey(guid) || probe.get(guid) < 3) {
									probe.put(guid, probe.containsKey(guid) ? probe.get(guid) + 1 : 1);
									break forPods;
								}else if(current.getStatus() != -9) {
									if("Pending".equals(phase)) {
										List<V1PodCondition> conditions = pod.getStatus().getConditions();
										if (null != conditions && conditions.size() > 0) {

											for (V1PodCondition condition : conditions) {
												if ("PodScheduled".equals(condition.getType()) && null != condition.getMessage() && (condition.getMessage().contains("Insufficient") || condition.getMessage().contains("minAvailable") || condition.getMessage().contains("fit failed"))) {
													// 资源不足，等待调度
													current.setStatus(-9);
													current.setErrorMessage(condition.getMessage());
													break;
												}
											}
										}
									}
								}
							}

							// Reached by a running pod or by a non-running pod past its grace
							// polls. Clearing the counter here also means a later empty pod list
							// starts counting from zero.
							probe.remove(guid);

							List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
							if (null != containerStatuses) {
								for (V1ContainerStatus containerStatus : containerStatuses) {

									// The first container that is not ready ends the inspection of
									// this pod and clears phase. If its current state, or else its
									// last state, is waiting with reason CrashLoopBackOff, Error
									// or ImagePullBackOff (or that message when there is no
									// reason), the record becomes -3 with that text, followed by
									// the container's logs when they can be read.
									if (!containerStatus.getReady()) {

										V1ContainerState state = containerStatus.getState() != null ? containerStatus.getState() : containerStatus.getLastState();
										if(state != null) {

											V1ContainerStateWaiting waiting = state.getWaiting();
											if (waiting != null) {

												String message = StringUtils.isEmpty(waiting.getReason()) ? waiting.getMessage() : waiting.getReason();
												if ("CrashLoopBackOff".equals(message) || "Error".equals(message) || "ImagePullBackOff".equals(message)) {
													try {
														String logs = k8sFactory.logs(pod.getMetadata().getName(), guid, "kserve-container");
														if (null != logs)
															message += "\n" + logs;
													}catch (ApiException e){
														logger.warn(e.getResponseBody());
													}
													current.setErrorMessage(message);
													current.setStatus(-3); // 推理部署失败
												}
											}
										}
										phase = null;
										break;
									}

									// For ready containers, startedAtLast tracks the newest start
									// time later than the record's startedAt. A container that did
									// not start after the stored startedAt clears phase, which
									// blocks promotion on this call.
									OffsetDateTime startedAt = containerStatus.getState().getRunning().getStartedAt();
									if((null == current.getStartedAt()) || startedAt.toInstant().isAfter(current.getStartedAt().toInstant())) {

										if((null == startedAtLast) || startedAt.isAfter(startedAtLast)) {

											startedAtLast = startedAt;
											// A record already running but without a start time
											// takes the newest container start.
											if (current.getStatus() == 2) {
												if (null == current.getStartedAt()) {
													java.time.Instant startedInstant = startedAtLast.toInstant();
													Date startTime = new Date(startedInstant.toEpochMilli());
													current.setStartedAt(startTime);
												}
											}
										}
									} else {
										phase = null;
									}
								}
							}
						}

						// Promotion needs a final Running phase and a record not yet at 2. A
						// record at status 3 is promoted only if the service's newest deploy
						// record is at 2 or -1; otherwise this service is skipped on this call.
						if("Running".equals(phase) && current.getStatus() != 2){

							if(current.getStatus() == 3){
								ServiceDeployRecord record = deployRecordRepository.findTopByServiceOrderByIdDesc(svc);
								if(null == record ||  (record.getStatus() != 2 && record.getStatus() != -1) ){

									continue;
								}
							}
							current.setStatus(2);
							current.setErrorMessage(null);
							User user = svc.getUser();
                    		OrgConfigDepartment department = svc.getDepartment();
							// The container start time, not the poll time, anchors the billing
							// row, the run-time interval and the auto-stop trigger.
							java.time.Instant startedInstant = startedAtLast.toInstant();
							Date startTime = new Date(startedInstant.toEpochMilli());
							// Opens a billing row for the service (type 3, package type 2) with no
							// lastedAt; podPrePostHandler fills lastedAt when the service stops or
							// is removed.
							Materials material = new Materials();
							material.setResourceId(svc.getId());
							material.setUser(user);
							material.setDepartment(department);
							material.setOrganization(department.getOrgConfig().getOrganization());
							material.setType(3);
							material.setPackageType(2);
							material.setCostTime(startTime);
							material.setCreatedAt(startTime);
							material.setPack(current.getPack());
							material.setResourceInstance(current.getInstance());
							material.setDomain(svc.getDomain());
							materialsRepository.save(material);

							current.setStartedAt(startTime); //以推理服务的开服时间为准。
							// Opens the run-time interval (refer type 2) that list, service and
							// the quota checks add up; podPrePostHandler closes it.
							ReferDuration duration = new ReferDuration();
							duration.setStart(startTime);//以推理服务的开服时间为准
							duration.setReference(svc.getId());
							duration.setReferType(2);
							duration.setUser(user);
							duration.setDepartment(svc.getDepartment());
							duration.setDomain(svc.getDomain());
							referDurationRepository.save(duration);

							// duration is in hours, so a duration of 3 fires the trigger three
							// hours after the container start, passing the service id to
							// InferenceServiceJob. The shared job "inference" is added once with
							// replace and storeNonDurableWhileAwaitingScheduling both true. Each
							// trigger is keyed by the record's inference name, which is how
							// stopTrigger and the remaining-time display find it.
							if(current.getDuration() != null && current.getDuration() > 0){
								JobKey jobKey = JobKey.jobKey("inference");
								if(!scheduler.checkExists(jobKey)){
									JobDetail job = JobBuilder.newJob(InferenceServiceJob.class)
											.withIdentity(jobKey).build();
									scheduler.addJob(job, true, true);
								}

								TriggerKey triggerKey = TriggerKey.triggerKey(current.getInference());
								if(!scheduler.checkExists(triggerKey)){
									Trigger trigger = TriggerBuilder.newTrigger()
											.withIdentity(triggerKey).forJob("inference")
											.usingJobData("service", svc.getId())
											.startAt(Date.from(startedInstant.plus(Duration.ofHours(current.getDuration()))))
											.build();
									scheduler.scheduleJob(trigger);
								}
							}
						}
						// A running pod set clears the poll counter even when the record was
						// already at 2.
						if("Running".equals(phase)) {
							probe.remove(guid);
						}
						continue;
					}

					// With no pods, the counter grows by one per call; counting from zero, the
					// twelfth consecutive empty call fails the record with -3. Its message is the
					// last Warning event in the namespace's event list, scanned from the end, or
					// else a generic deployment-failed message.
					if (probe.getOrDefault(guid, 0) > 10) {//超过10次
						probe.remove(guid);
						current.setStatus(-3);
						String errorMessage = null;
						final CoreV1EventList coreV1EventList = FactoryCollection.k8sFactory(current.getService().getDomain().getId()).coreV1Api.listNamespacedEvent(guid, null, null, null,
								null, null, null, null, null,
								null, null);
						if(null != coreV1EventList){

							List<CoreV1Event> items = coreV1EventList.getItems();

							for(int i = items.size() - 1;i >= 0;i--){
								CoreV1Event event = items.get(i);
								if(event.getType().contains("Warning")){

									errorMessage = event.getMessage();
									break;
								}
							}
						}

						if(null == errorMessage)
							errorMessage = messageSource.getMessage("msg.service.deploy.failed", null, null);

						current.setErrorMessage(errorMessage);
					} else {
						probe.put(guid, probe.getOrDefault(guid, 0) + 1);
					}
				}catch (Exception e){
					// When the failure comes after current was read for this service, the
					// exception text becomes that record's error message and the next call tries
					// the service again.
					logger.info("schedule-0",e);
					// 记录异常信息，后续轮询时继续检测
					if (null != current) {
						current.setErrorMessage(e.getMessage());
					}
				}
			}
		}
	}

	@ConstructorProperties({"userRepository", "orgConfigDepartmentRepository", "serviceRepository",
			"balancesRepository", "pricePackageRepository", "systemConfigRepository", "paymentRepository",
			"materialsRepository", "deployRecordRepository", "depUsersRepository", "domainRepository",
			"organizationQuotasRepository", "referDurationRepository", "depQuotasRepository", "modelVersionRepository",
			"scheduler", "commonService", "serviceDeployRecordRepository", "messageSource", "messageUtil",
			"inferenceService"})
	public ServiceController(UserRepository userRepository, OrgConfigDepartmentRepository orgConfigDepartmentRepository,
			ServiceRepository serviceRepository, BalancesRepository balancesRepository,
			PricePackageRepository pricePackageRepository, SystemConfigRepository systemConfigRepository,
			PaymentRepository paymentRepository, MaterialsRepository materialsRepository,
			ServiceDeployRecordRepository deployRecordRepository, DepUsersRepository depUsersRepository,
			DomainRepository domainRepository, OrganizationQuotasRepository organizationQuotasRepository,
			ReferDurationRepository referDurationRepository, DepQuotasRepository depQuotasRepository,
			ModelVersionRepository modelVersionRepository, Scheduler scheduler, CommonService commonService,
			ServiceDeployRecordRepository serviceDeployRecordRepository, MessageSource messageSource,
			MessageUtil messageUtil, InferenceService inferenceService) {
		this.userRepository = userRepository;
		this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
		this.serviceRepository = serviceRepository;
		this.balancesRepository = balancesRepository;
		this.pricePackageRepository = pricePackageRepository;
		this.systemConfigRepository = systemConfigRepository;
		this.paymentRepository = paymentRepository;
		this.materialsRepository = materialsRepository;
		this.deployRecordRepository = deployRecordRepository;
		this.depUsersRepository = depUsersRepository;
		this.domainRepository = domainRepository;
		this.organizationQuotasRepository = organizationQuotasRepository;
		this.referDurationRepository = referDurationRepository;
		this.depQuotasRepository = depQuotasRepository;
		this.modelVersionRepository = modelVersionRepository;
		this.scheduler = scheduler;
		this.commonService = commonService;
		this.serviceDeployRecordRepository = serviceDeployRecordRepository;
		this.messageSource = messageSource;
		this.messageUtil = messageUtil;
		this.inferenceService = inferenceService;
	}
}
