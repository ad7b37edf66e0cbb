package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.DepOverviewAllocationModel;
import com.lannetra.server.model.response.DepOverviewQuotasModel;
import com.lannetra.server.model.response.DepOverviewResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.sf.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Team endpoints. Quota values of -1 mean "no limit configured" throughout, and a limit is never
 * shown or used to compute remaining space when it is -1.
 */
@Api(tags="团队相关")
@RestController
public class DepartmentController {
	final UserRepository userRepository;
	final DepUsersRepository depUsersRepository;
	final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	final ResourceRepository resourceRepository;
	final JobRepository jobRepository;
	final ServiceRepository serviceRepository;
	final StorageRepository storageRepository;
	final PricePackageRepository pricePackageRepository;
	final AnnotationRepository annotationRepository;
	final OrganizationQuotasRepository organizationQuotasRepository;
	final DomainRepository domainRepository;
	final DepQuotasRepository depQuotasRepository;
	final ReferDurationRepository referDurationRepository;
	final PriceRepository priceRepository;
	final DepUserQuotasRepository depUserQuotasRepository;
	final ExperimentRepository experimentRepository;
	final ReferTrialDurationRepository referTrialDurationRepository;
	final MessageUtil messageUtil;

	/**
	 * Builds the quota overview for the current user in the current team and domain. A team member
	 * of type 3 gets per-user figures plus allocation details; anyone else gets team-wide figures
	 * and an empty allocation list.
	 */
	@ApiOperation(value = "总览-配额使用和资源配置",notes = "v3.3新增")
	@Transactional
	@RequestMapping(value="/api/dep/overview/quota",method=RequestMethod.GET)
	public DepOverviewResponse overviewQuota(){
		DepOverviewResponse res=new DepOverviewResponse();
		// Starts as an error so that every early return reports failure; only a full run sets
		// SC_OK at the end.
		res.setCode(Constants.SC_ERROR);
		Long userId=ShiroUtils.getUserId();

		if(userId==null){
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			// An unauthenticated caller gets SC_MSG rather than SC_ERROR.
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user=userRepository.findOne(userId);
		if(user==null){
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}
		Long domainId=ShiroUtils.getDomain();
		Domain domain=domainRepository.findOne(domainId);
		Long depId=ShiroUtils.getDepartmentId();
		OrgConfigDepartment dep=orgConfigDepartmentRepository.findOne(depId);
		// The organization is reached through the team's config, so a team without a config cannot
		// produce an overview.
		Organization org=dep.getOrgConfig().getOrganization();
		DepUsers depUsers=depUsersRepository.findByUserAndDepartment(user,dep);
		DepQuotas depQuotas=depQuotasRepository.findByDepartmentAndDomain(dep,domain);
		OrganizationQuotas orgQuotas=organizationQuotasRepository.findByOrganizationAndDomain(org,domain);
		// GPU kinds come from undeleted type-1 prices of this domain. Each charge item is kept
		// once, in price order, and that order fixes the order of GPU rows in the response.
		List<Price> priceGpuList=priceRepository.findByTypeAndDomainAndDeleted(1,domain,0);
		List<String> gpuType=new ArrayList<>();
		for(Price price:priceGpuList){
			if(!gpuType.contains(price.getChargeItem())){
				gpuType.add(price.getChargeItem());
			}
		}
		// a quota value of -1 means no limit is configured
		if(null==depQuotas){
			// Lazily creates an unlimited team quota row so later code can read depQuotas without
			// null checks. Every GPU kind starts at -1, for example {"A":-1,"B":-1}.
			depQuotas=new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(dep);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotas.setCpuQuota(-1);
			Map<String,Integer> depGpu=new HashMap<>();
			for(String s:gpuType){
				depGpu.put(s,-1);
			}
			depQuotas.setGpuQuota(JSONObject.fromObject(depGpu).toString());
			depQuotas.setMemoryQuota(-1);
			// saveAndFlush hands back the persisted instance, which replaces the local one.
			depQuotas=depQuotasRepository.saveAndFlush(depQuotas);

		}



		// When the organization has no quota row, a default one is saved. Counts are unlimited,
		// storage is 100, and its status follows the domain's.
		if(orgQuotas==null){
			orgQuotas=new OrganizationQuotas();
			orgQuotas.setResourceCount(-1);
			orgQuotas.setJobCount(-1);
			orgQuotas.setModelCount(-1);
			orgQuotas.setStorage(100);
			orgQuotas.setCreatedAt(new Date());
			orgQuotas.setDeleted(0);
			orgQuotas.setDomain(domain);
			orgQuotas.setStatus(domain.getStatus());
			// The guid is a random UUID with its dashes removed, leaving 32 hex characters.
			orgQuotas.setGuid(UUID.randomUUID().toString().replaceAll("-",""));
			orgQuotas.setOrganization(org);
			organizationQuotasRepository.save(orgQuotas);
		}
		List<DepOverviewQuotasModel> quotas=new ArrayList<DepOverviewQuotasModel>();
		List<DepOverviewAllocationModel> allocations=new ArrayList<DepOverviewAllocationModel>();
		DepOverviewQuotasModel cpuQuotaNodel=new DepOverviewQuotasModel();
		cpuQuotaNodel.setType(1);
		cpuQuotaNodel.setItem(messageUtil.getMessage("msg.cpu"));
		DepOverviewQuotasModel memoryQuotaNodel=new DepOverviewQuotasModel();
		memoryQuotaNodel.setType(2);
		memoryQuotaNodel.setItem(messageUtil.getMessage("msg.memory"));
		DepOverviewQuotasModel storageQuotaNodel=new DepOverviewQuotasModel();
		storageQuotaNodel.setType(3);
		storageQuotaNodel.setItem(messageUtil.getMessage("msg.storage"));
		// Type 3 members see usage of their own workloads only, checked against user, then team,
		// then organization limits.
		if(null!=depUsers&&depUsers.getType().intValue()==3){
			DepOverviewAllocationModel resourceAllocationNodel=new DepOverviewAllocationModel();
			resourceAllocationNodel.setType(0);
			DepOverviewAllocationModel jobAllocationModel=new DepOverviewAllocationModel();
			jobAllocationModel.setType(1);
			DepOverviewAllocationModel serviceAllocationModel=new DepOverviewAllocationModel();
			serviceAllocationModel.setType(2);
			DepOverviewAllocationModel automlAllocationModel=new DepOverviewAllocationModel();
			automlAllocationModel.setType(3);
			DepOverviewAllocationModel tuningAllocationModel=new DepOverviewAllocationModel();
			tuningAllocationModel.setType(4);
			// depQuotas was created above if missing, so this block always runs and allocations
			// always gets its five entries in the order resource, job, service, automl, tuning.
			if(null !=depQuotas){

				// Durations are shown in hours with two decimals. For example, 5400 s becomes 1.50
				// and 0 s becomes 0.00. The formatted string is parsed back into a Double.
				DecimalFormat df = new DecimalFormat("#.00");
				if(null != depQuotas.getResourceCount()&&depQuotas.getResourceCount().intValue()!=-1){//资源配额已配置
					Integer userCount = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(depId, 0,domain,user);
					resourceAllocationNodel.setCountQuota(depQuotas.getResourceCount());
					resourceAllocationNodel.setCountUsed(userCount);
				}
				if(null != depQuotas.getResourceTime()&& depQuotas.getResourceTime().doubleValue()!=-1.0){
					// Durations are summed from timeStart, given in epoch seconds, onward. A null
					// sum means no records and counts as 0.
					Long rUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rUserDuration=rUserDuration==null?0:rUserDuration;
					resourceAllocationNodel.setDurationQuota(depQuotas.getResourceTime());
					resourceAllocationNodel.setDurationUsed(Double.valueOf(df.format(rUserDuration/3600.0)));
				}
				if(null != depQuotas.getJobCount()&&depQuotas.getJobCount().intValue()!=-1){//任务配额已配置
					// Job type 0 is counted here. Types 1 and 2 are counted separately as tuning,
					// but both are checked against the same jobCount limit.
					Integer userCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUserAndTypeIn(dep, 0,domain,user, new Integer[]{0});
					jobAllocationModel.setCountQuota(depQuotas.getJobCount());
					jobAllocationModel.setCountUsed(userCount);
					Integer tuningUserCount = jobRepository.countByDepartmentAndDeletedAndDomainAndUserAndTypeIn(dep, 0,domain,user, new Integer[]{1,2});
					tuningAllocationModel.setCountQuota(depQuotas.getJobCount());
					tuningAllocationModel.setCountUsed(tuningUserCount);
				}
				if(null != depQuotas.getJobTime()&& depQuotas.getJobTime().doubleValue()!=-1.0){
					Long rUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(1,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rUserDuration=rUserDuration==null?0:rUserDuration;
					jobAllocationModel.setDurationQuota(depQuotas.getJobTime());
					jobAllocationModel.setDurationUsed(Double.valueOf(df.format(rUserDuration/3600.0)));
					// Tuning time uses refer type 3 and is measured against the same jobTime limit
					// as jobs.
					Long tuningUserDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(3,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					tuningUserDuration=tuningUserDuration==null?0:tuningUserDuration;
					tuningAllocationModel.setDurationQuota(depQuotas.getJobTime());
					tuningAllocationModel.setDurationUsed(Double.valueOf(df.format(tuningUserDuration/3600.0)));

				}

				if(null != depQuotas.getModelCount()&&depQuotas.getModelCount().intValue()!=-1){//模型部署配额已配置
					Integer userCount=serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					serviceAllocationModel.setCountQuota(depQuotas.getModelCount());
					serviceAllocationModel.setCountUsed(userCount);
				}
				if(null != depQuotas.getModelTime()&&depQuotas.getModelTime().doubleValue()!=-1.0){
					Long rOrgDuration=referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(2,userId,depId,domainId,depQuotas.getTimeStart().getTime()/1000);
					rOrgDuration=rOrgDuration==null?0:rOrgDuration;
					serviceAllocationModel.setDurationQuota(depQuotas.getModelTime());
					serviceAllocationModel.setDurationUsed(Double.valueOf(df.format(rOrgDuration/3600.0)));
				}
				if(null != depQuotas.getAutomlCount()&&depQuotas.getAutomlCount().intValue()!=-1){//自动建模配额已配置
					Integer userCount=experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					automlAllocationModel.setCountQuota(depQuotas.getAutomlCount());
					automlAllocationModel.setCountUsed(userCount);
				}
				if(null != depQuotas.getAutomlTime()&&depQuotas.getAutomlTime().doubleValue()!=-1.0){
					// AutoML time is summed per experiment namespace. With no experiments the sum
					// stays 0 and no query is made, because an empty IN list is skipped.
					List<String> namespaces=experimentRepository.findGuidByDepartmentAndDeletedAndDomainAndUser(dep,0,domain,user);
					Long rUserDuration=0L;
					if(null !=namespaces&&!namespaces.isEmpty()){
						rUserDuration=referTrialDurationRepository.calculateByNamespaceIn(namespaces,depQuotas.getTimeStart().getTime()/1000);
						rUserDuration=rUserDuration==null?0:rUserDuration;
					}
					automlAllocationModel.setDurationQuota(depQuotas.getAutomlTime());
					Double durationUsed=Double.valueOf(df.format(rUserDuration/3600.0));
					// Reported AutoML usage is capped at the quota, so used never exceeds the
					// limit shown.
					automlAllocationModel.setDurationUsed(Math.min(depQuotas.getAutomlTime(), durationUsed));
				}


				allocations.add(resourceAllocationNodel);
				allocations.add(jobAllocationModel);
				allocations.add(serviceAllocationModel);
				allocations.add(automlAllocationModel);
				allocations.add(tuningAllocationModel);

			}
			// Storage used is the sum of quota allocated to this user's volumes in the team and
			// domain.
			int userStorageBuid= storageRepository.sumQuotaAllocatedByDepIdAndUserAndDomain(depId,user,domain);//持久存储已建
			int userCpuBuild = 0;
			int userMemoryBuild = 0;
			Map<String,Integer> userGpuBuild=new HashMap<>();
			List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(),domain,user);
			// CPU and memory used are the pack size times the replica or instance count. For
			// example, a 4-CPU pack with 3 replicas adds 12. A null pack size adds nothing.
			for(Resource r : resources){
				if(r.getPack().getCpuNum() != null)
					userCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
				if(r.getPack().getMemoryNum()!=null)
					userMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
			}
			List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Job r : jobs){
				if(r.getCurrent().getPack().getCpuNum() != null)
					userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas() ;
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getCurrent().getPack().getMemoryNum()* r.getCurrent().getReplicas();
			}
			List<Service> services=serviceRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Service r : services){
				if(r.getCurrent().getPack().getCpuNum()!=null)
					userCpuBuild+=r.getCurrent().getPack().getCpuNum()*r.getCurrent().getInstance();
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getCurrent().getPack().getMemoryNum()*r.getCurrent().getInstance();
			}
			List<Experiment> experiments=experimentRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			for(Experiment r : experiments){
				if(r.getJobVersion().getPack().getCpuNum()!=null)
					userCpuBuild+=r.getJobVersion().getPack().getCpuNum()*r.getJobVersion().getReplicas();
				if(r.getJobVersion().getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getJobVersion().getPack().getMemoryNum()*r.getJobVersion().getReplicas();
			}
			List<Annotation> annotations =annotationRepository.findBuildByDepAndDomainAndUser(dep,domain,user);
			// Annotations add their pack size once, with no replica factor.
			for (Annotation r : annotations){
				if(r.getPack().getCpuNum()!=null)
					userCpuBuild+=r.getPack().getCpuNum();
				if(r.getPack().getMemoryNum()!=null)
					userMemoryBuild+=r.getPack().getMemoryNum();
			}



			// GPU use is counted per charge item through the price packages billed under it. A
			// kind with no packages reports 0.
			for(String s:gpuType){
				int userGpuTypeBuild=0;
				List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s,domain);
				if(null != pricePackageIds &&!pricePackageIds.isEmpty()){

					resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep.getId(),domain, pricePackageIds,user);
					for(Resource r : resources){
						if(r.getPack().getGpu()!=null){
							// A GPU pack normally counts gpuNum times replicas. When slice > 1, it
							// counts gpuNum once regardless of replicas. For example, gpuNum 1
							// with 4 replicas gives 4, but gives 1 if slice is 2.
							int gpuUsed=r.getPack().getGpuNum()*r.getReplicas();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							userGpuTypeBuild += gpuUsed;
						}
					}

					jobs= jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Job r : jobs){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							userGpuTypeBuild += gpuUsed;
						}

					}
					services=serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Service r : services){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum()*r.getCurrent().getInstance();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;

						}
					}

					experiments=experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for(Experiment r : experiments){
						if(r.getJobVersion().getPack().getGpu()!=null){
							int gpuUsed=r.getJobVersion().getPack().getGpuNum()*r.getJobVersion().getReplicas();
							if(r.getJobVersion().getPack().getSlice()!=null&&r.getJobVersion().getPack().getSlice()>1){
								gpuUsed=r.getJobVersion().getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;

						}
					}
					annotations =annotationRepository.findGpuBuildByDepAndDomainAndPriceIdInAndUser(dep,domain,pricePackageIds,user);
					for (Annotation r : annotations){
						if(r.getPack().getGpu()!=null){
							// Annotations count gpuNum once in both the sliced and unsliced cases.
							int gpuUsed=r.getPack().getGpuNum();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							userGpuTypeBuild +=gpuUsed;
						}
					}

				}
				userGpuBuild.put(s,userGpuTypeBuild);
			}

			// The user-level quota row is optional. A missing row or an empty GPU JSON leaves the
			// user map empty, so resolution falls through to the team and then the organization.
			DepUserQuotas userQuotas=depUserQuotasRepository.findByUserAndDepartmentAndDomain(user,dep,domain);
			Map<String,Integer> gpuQuota =new HashMap<>();
			Map<String,Integer> userGpuQuota =new HashMap<>();
			Map<String,Integer> depGpuQuota=new HashMap<>();
			Map<String,Integer> orgGpuQuota=new HashMap<>();
			if(null != userQuotas&&!StringUtils.isEmpty(userQuotas.getGpuQuota())){
				userGpuQuota =JSON.parseObject(userQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(depQuotas.getGpuQuota())){
				depGpuQuota =JSON.parseObject(depQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(orgQuotas.getGpuQuota())){
				orgGpuQuota =JSON.parseObject(orgQuotas.getGpuQuota(),Map.class);
			}
			// For each GPU kind, the first value that is present and not -1 wins, checked in the
			// order user, team, organization. If none qualifies, the kind is -1 (unlimited).
			for(String s:gpuType){
				if(userGpuQuota.get(s)!=null&&userGpuQuota.get(s)!= -1){
					gpuQuota.put(s,userGpuQuota.get(s));
				}else if(depGpuQuota.get(s)!=null&&depGpuQuota.get(s)!= -1){
					gpuQuota.put(s,depGpuQuota.get(s));
				}else if(orgGpuQuota.get(s)!=null&&orgGpuQuota.get(s)!= -1){
					gpuQuota.put(s,orgGpuQuota.get(s));
				}else{
					gpuQuota.put(s,-1);
				}
			}
			// CPU, memory and storage resolve the same way: user, then team, then organization,
			// else -1.
			if(null != userQuotas&&null!=userQuotas.getCpuQuota()&&userQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(userQuotas.getCpuQuota());
			}else if(null != depQuotas.getCpuQuota()&&depQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(depQuotas.getCpuQuota());
			}else if(null != orgQuotas.getCpuQuota()&&orgQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(orgQuotas.getCpuQuota());
			}else{
				cpuQuotaNodel.setQuotas(-1);
			}
			if(null != userQuotas&&null!=userQuotas.getMemoryQuota()&&userQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(userQuotas.getMemoryQuota());
			}else if(null != depQuotas.getMemoryQuota()&&depQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(depQuotas.getMemoryQuota());
			}else if(null != orgQuotas.getMemoryQuota()&&orgQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(orgQuotas.getMemoryQuota());
			}else{
				memoryQuotaNodel.setQuotas(-1);
			}
			if(null != userQuotas&&null!=userQuotas.getStorage()&&userQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(userQuotas.getStorage());
			}else if(null != depQuotas.getStorage()&&depQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(depQuotas.getStorage());
			}else if(null != orgQuotas.getStorage()&&orgQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(orgQuotas.getStorage());
			}else{
				storageQuotaNodel.setQuotas(-1);
			}
			for(String s:gpuType){
				DepOverviewQuotasModel gpuQuotasModel=new DepOverviewQuotasModel();
				gpuQuotasModel.setType(0);
				gpuQuotasModel.setItem(s);
				gpuQuotasModel.setUsed(userGpuBuild.get(s));
				if(null!=gpuQuota.get(s)&&gpuQuota.get(s)!= -1){
					gpuQuotasModel.setQuotas(gpuQuota.get(s));
					// GPU remaining is clamped at 0. For example, a quota of 2 with 3 used shows
					// 0.
					gpuQuotasModel.setRemain(Math.max(gpuQuota.get(s)-userGpuBuild.get(s),0));
				}
				// GPU rows come first in quotas, followed by CPU, memory and storage.
				quotas.add(gpuQuotasModel);
			}

			cpuQuotaNodel.setUsed(userCpuBuild);
			if(null!=cpuQuotaNodel.getQuotas()&&cpuQuotaNodel.getQuotas()!= -1){
				// CPU, memory and storage remaining is quota minus used, without clamping, so it
				// goes negative when usage exceeds the limit. For example, a quota of 8 with 10
				// used gives -2. Unlimited quotas leave remaining unset.
				cpuQuotaNodel.setRemain(cpuQuotaNodel.getQuotas()-userCpuBuild);
			}
			memoryQuotaNodel.setUsed(userMemoryBuild);
			if(null!=memoryQuotaNodel.getQuotas()&&memoryQuotaNodel.getQuotas()!= -1){
				memoryQuotaNodel.setRemain(memoryQuotaNodel.getQuotas()-userMemoryBuild);
			}
			storageQuotaNodel.setUsed(userStorageBuid);
			if(null!=storageQuotaNodel.getQuotas()&&storageQuotaNodel.getQuotas()!= -1){
				storageQuotaNodel.setRemain(storageQuotaNodel.getQuotas()-userStorageBuid);
			}

			quotas.add(cpuQuotaNodel);
			quotas.add(memoryQuotaNodel);
			quotas.add(storageQuotaNodel);


		}else{
			// Team view: the same usage sums and GPU rules as the per-user branch, but counted
			// over every user of the team. No allocations are added.
			int depStorageBuid= storageRepository.sumQuotaAllocatedByDepIdAndDomain(depId,domain);
			int depCpuBuild = 0;
			int depMemoryBuild = 0;
			Map<String,Integer> depGpuBuild=new HashMap<>();
			List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(),domain);
			for(Resource r : resources){
				if(r.getPack().getCpuNum() != null)
					depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
				if(r.getPack().getMemoryNum()!=null)
					depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
			}
			List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep,domain);
			for(Job r : jobs){
				if(r.getCurrent().getPack().getCpuNum() != null)
					depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas() ;
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getCurrent().getPack().getMemoryNum()* r.getCurrent().getReplicas();
			}
			List<Service> services=serviceRepository.findBuildByDepAndDomain(dep,domain);
			for(Service r : services){
				if(r.getCurrent().getPack().getCpuNum()!=null)
					depCpuBuild+=r.getCurrent().getPack().getCpuNum()*r.getCurrent().getInstance();
				if(r.getCurrent().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getCurrent().getPack().getMemoryNum()*r.getCurrent().getInstance();
			}
			List<Experiment> experiments=experimentRepository.findBuildByDepAndDomain(dep,domain);
			for(Experiment r : experiments){
				if(r.getJobVersion().getPack().getCpuNum()!=null)
					depCpuBuild+=r.getJobVersion().getPack().getCpuNum()*r.getJobVersion().getReplicas();
				if(r.getJobVersion().getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getJobVersion().getPack().getMemoryNum()*r.getJobVersion().getReplicas();
			}
			List<Annotation> annotations =annotationRepository.findBuildByDepAndDomain(dep,domain);
			for (Annotation r : annotations){
				if(r.getPack().getCpuNum()!=null)
					depCpuBuild+=r.getPack().getCpuNum();
				if(r.getPack().getMemoryNum()!=null)
					depMemoryBuild+=r.getPack().getMemoryNum();
			}



			for(String s:gpuType){
				int depGpuTypeBuild=0;
				List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s,domain);
				if(null != pricePackageIds &&!pricePackageIds.isEmpty()){

					resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep.getId(),domain, pricePackageIds);
					for(Resource r : resources){
						if(r.getPack().getGpu()!=null){
							// Same slice rule as above: when slice > 1, gpuNum is counted once
							// rather than multiplied by replicas.
							int gpuUsed=r.getPack().getGpuNum()*r.getReplicas();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							depGpuTypeBuild += gpuUsed;
						}
					}

					jobs= jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Job r : jobs){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							depGpuTypeBuild += gpuUsed;
						}

					}
					services=serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Service r : services){
						if(r.getCurrent().getPack().getGpu()!=null){
							int gpuUsed=r.getCurrent().getPack().getGpuNum()*r.getCurrent().getInstance();
							if(r.getCurrent().getPack().getSlice()!=null&&r.getCurrent().getPack().getSlice()>1){
								gpuUsed=r.getCurrent().getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;

						}
					}

					experiments=experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for(Experiment r : experiments){
						if(r.getJobVersion().getPack().getGpu()!=null){
							int gpuUsed=r.getJobVersion().getPack().getGpuNum()*r.getJobVersion().getReplicas();
							if(r.getJobVersion().getPack().getSlice()!=null&&r.getJobVersion().getPack().getSlice()>1){
								gpuUsed=r.getJobVersion().getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;

						}
					}
					annotations =annotationRepository.findGpuBuildByDepAndDomainAndPriceIdIn(dep,domain,pricePackageIds);
					for (Annotation r : annotations){
						if(r.getPack().getGpu()!=null){
							int gpuUsed=r.getPack().getGpuNum();
							if(r.getPack().getSlice()!=null&&r.getPack().getSlice()>1){
								gpuUsed=r.getPack().getGpuNum();
							}
							depGpuTypeBuild +=gpuUsed;
						}
					}

				}
				depGpuBuild.put(s,depGpuTypeBuild);
			}
			Map<String,Integer> gpuQuota =new HashMap<>();
			Map<String,Integer> depGpuQuota=new HashMap<>();
			Map<String,Integer> orgGpuQuota=new HashMap<>();
			// Quota resolution here has no user level: team first, then organization, else -1.
			if(!StringUtils.isEmpty(depQuotas.getGpuQuota())){
				depGpuQuota =JSON.parseObject(depQuotas.getGpuQuota(),Map.class);
			}
			if(!StringUtils.isEmpty(orgQuotas.getGpuQuota())){
				orgGpuQuota =JSON.parseObject(orgQuotas.getGpuQuota(),Map.class);
			}
			for(String s:gpuType){
				// Values are converted through String.valueOf and Integer.valueOf, so entries
				// parsed from JSON as either numbers or numeric strings both become Integer.
				if(depGpuQuota.get(s)!=null&&!StringUtils.isEmpty(String.valueOf(depGpuQuota.get(s)))&&Integer.valueOf(String.valueOf(depGpuQuota.get(s)))!=-1){
					gpuQuota.put(s,Integer.valueOf(String.valueOf(depGpuQuota.get(s))));
				}else if(orgGpuQuota.get(s)!=null&&!StringUtils.isEmpty(String.valueOf(orgGpuQuota.get(s)))&& Integer.valueOf(String.valueOf(orgGpuQuota.get(s)))!=-1){
					gpuQuota.put(s,Integer.valueOf(String.valueOf(orgGpuQuota.get(s))));
				}else{
					gpuQuota.put(s,-1);
				}
			}

			if(null != depQuotas.getCpuQuota()&&depQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(depQuotas.getCpuQuota());
			}else if(null != orgQuotas.getCpuQuota()&&orgQuotas.getCpuQuota()!= -1){
				cpuQuotaNodel.setQuotas(orgQuotas.getCpuQuota());
			}else{
				cpuQuotaNodel.setQuotas(-1);
			}
			if(null != depQuotas.getMemoryQuota()&&depQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(depQuotas.getMemoryQuota());
			}else if(null != orgQuotas.getMemoryQuota()&&orgQuotas.getMemoryQuota()!= -1){
				memoryQuotaNodel.setQuotas(orgQuotas.getMemoryQuota());
			}else{
				memoryQuotaNodel.setQuotas(-1);
			}
			if(null != depQuotas.getStorage()&&depQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(depQuotas.getStorage());
			}else if(null != orgQuotas.getStorage()&&orgQuotas.getStorage()!= -1){
				storageQuotaNodel.setQuotas(orgQuotas.getStorage());
			}else{
				storageQuotaNodel.setQuotas(-1);
			}
			for(String s:gpuType){

				DepOverviewQuotasModel gpuQuotasModel=new DepOverviewQuotasModel();
				gpuQuotasModel.setType(0);
				gpuQuotasModel.setItem(s);
				gpuQuotasModel.setUsed(depGpuBuild.get(s));
				// gpuQuota always holds an entry for every kind in gpuType, so the lookup is never
				// null. A -1 entry leaves quota and remaining unset.
				if(!StringUtils.isEmpty(String.valueOf(gpuQuota.get(s)))&&Integer.valueOf(String.valueOf(gpuQuota.get(s)))!=-1){
					Integer value=Integer.valueOf(String.valueOf(gpuQuota.get(s)));
					gpuQuotasModel.setQuotas(value);
					gpuQuotasModel.setRemain(Math.max(value-depGpuBuild.get(s),0));
				}
				quotas.add(gpuQuotasModel);
			}

			cpuQuotaNodel.setUsed(depCpuBuild);
			if(null!=cpuQuotaNodel.getQuotas()&&cpuQuotaNodel.getQuotas()!= -1){
				cpuQuotaNodel.setRemain(cpuQuotaNodel.getQuotas()-depCpuBuild);
			}
			memoryQuotaNodel.setUsed(depMemoryBuild);
			if(null!=memoryQuotaNodel.getQuotas()&&memoryQuotaNodel.getQuotas()!= -1){
				memoryQuotaNodel.setRemain(memoryQuotaNodel.getQuotas()-depMemoryBuild);
			}
			storageQuotaNodel.setUsed(depStorageBuid);
			if(null!=storageQuotaNodel.getQuotas()&&storageQuotaNodel.getQuotas()!= -1){
				storageQuotaNodel.setRemain(storageQuotaNodel.getQuotas()-depStorageBuid);
			}

			quotas.add(cpuQuotaNodel);
			quotas.add(memoryQuotaNodel);
			quotas.add(storageQuotaNodel);
		}


		// quotas and allocations are always non-null lists in a successful response. allocations
		// is empty outside the type 3 branch.
		res.setQuotas(quotas);
		res.setAllocations(allocations);
		res.setCode(Constants.SC_OK);
		return res;
	}

}
