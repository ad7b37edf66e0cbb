package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.DepAllocationCountRequest;
import com.lannetra.server.model.request.DepAllocationTimeRequest;
import com.lannetra.server.model.request.DepAllocationUserStorageRequest;
import com.lannetra.server.model.response.ResultResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.Date;
import java.util.List;
import javax.validation.Valid;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {
	final DepUsersRepository depUsersRepository;
	final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	final ResourceRepository resourceRepository;
	final JobRepository jobRepository;
	final ServiceRepository serviceRepository;
	final OrganizationQuotasRepository organizationQuotasRepository;
	final DomainRepository domainRepository;
	final DepQuotasRepository depQuotasRepository;
	final ExperimentRepository experimentRepository;
	final MessageUtil messageUtil;


	@ApiOperation(value = "团队-更新资源配置-环境数量（成员）", notes = "v3.3修改，接口传参-新增参数automlCount")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/count", method = RequestMethod.POST)
	public ResultResponse allotAllocationCount(@Valid @RequestBody DepAllocationCountRequest dto) {
		ResultResponse res = new ResultResponse();
		// The response starts as an error. Every early return sets SC_MSG, and only the full
		// success path sets SC_OK.
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//判断用户权限：
		if(!isDepPermission("set:quantity", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// The organization is taken from the team's configuration. It is only used to look up the
		// organization quota and to fill a new DepQuotas row.
		Organization org = department.getOrgConfig().getOrganization();
		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);

		//未设置的项目按-1处理
		Integer orgResourceCount;
		Integer orgJobCount;
		Integer orgModelCount;
		// Without an organization quota row, every organization cap is treated as -1, which means
		// no cap.
		if(null == orgQuotas){
			orgResourceCount = -1;
			orgJobCount = -1;
			orgModelCount = -1;
		}else{
			orgResourceCount = orgQuotas.getResourceCount() != null? orgQuotas.getResourceCount():-1;
			orgJobCount = orgQuotas.getJobCount() != null? orgQuotas.getJobCount():-1;
			orgModelCount = orgQuotas.getModelCount() != null? orgQuotas.getModelCount():-1;
		}

		// A missing value in the request is stored as -1, which means unlimited.
		Integer resourceCount = dto.getResourceCount() == null? -1:dto.getResourceCount();
		Integer jobCount = dto.getJobCount() == null? -1:dto.getJobCount();
		Integer modelCount = dto.getModelCount() == null? -1:dto.getModelCount();
		Integer automlount = dto.getAutomlCount() == null? -1:dto.getAutomlCount();

		//环境、任务、模型数量均为-1时不做校验
		if(resourceCount != -1 || jobCount != -1 || modelCount != -1){
			// Any value below zero is rejected here, so once one count is given, all four must be
			// given. Each of the first three must also fit under the organization's cap unless
			// that cap is -1.
			if(resourceCount < 0||
					(resourceCount > orgResourceCount && orgResourceCount != -1)||
					jobCount < 0||
					(jobCount > orgJobCount && orgJobCount != -1) ||
					modelCount < 0||
					(modelCount> orgModelCount && orgModelCount != -1) ||
					automlount < 0){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.count.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
			//判断申请的资源数量是否低于已使用数量
			List<User> usersList = depUsersRepository.findUserByDep(department);
			// These start at 0, so a team with no members passes the usage check for any
			// non-negative count.
			Integer maxResourceUsed = 0;
			Integer maxJobUsed = 0;
			Integer maxModelUsed = 0;
			Integer maxAutomlUsed = 0;
			for(User u:usersList) {
				Integer resourceUsed = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(department.getId(), 0, domain, u);
				Integer jobUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				Integer modelUsed = serviceRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				Integer automlUsed = experimentRepository.countByDepartmentAndDeletedAndDomainAndUser(department, 0, domain, u);
				maxResourceUsed = Math.max(maxResourceUsed, resourceUsed);
				maxJobUsed  = Math.max(maxJobUsed, jobUsed);
				maxModelUsed  = Math.max(maxModelUsed, modelUsed);
				maxAutomlUsed  = Math.max(maxAutomlUsed, automlUsed);
			}
			// The team quota applies per member, so each count must be at least the highest usage
			// of any single member in this domain. For example, if members hold 2 and 5
			// environments, a resourceCount of 4 is refused.
			if (
				(resourceCount < maxResourceUsed) ||
						(jobCount < maxJobUsed) ||
						(modelCount < maxModelUsed) ||
						(automlount < maxAutomlUsed)){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.count.less"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
		}
		// A new row is saved first so it is managed in this transaction. The setters below are
		// then written at commit without another save call.
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotasRepository.save(depQuotas);
		}

		depQuotas.setResourceCount(resourceCount);
		depQuotas.setJobCount(jobCount);
		depQuotas.setModelCount(modelCount);
		depQuotas.setAutomlCount(automlount);
		res.setCode(Constants.SC_OK);
		return res;
	}
    
	@ApiOperation(value = "团队-更新资源配置-环境时长（成员）", notes = "v3.3修改，接口传参-新增参数automlTime")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/time", method = RequestMethod.POST)
	public ResultResponse allotAllocationTime(@Valid @RequestBody DepAllocationTimeRequest dto) {
		ResultResponse res = new ResultResponse();
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//判断用户权限：
		if (!isDepPermission("set:duration",department.getId())){
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// A null count is treated as 0, so a team with no matching environments passes the prepaid
		// check.
		Integer count = resourceRepository.countByDepIdAndDeletedAndDomainAndPackageType(department.getId(), 0, domainId, 0);
		if (count == null) {
			count = 0;
		}
		//未传的时长按-1处理
		Double resourceTime =  dto.getResourceTime() == null? -1:dto.getResourceTime();
		Double jobTime =  dto.getJobTime() == null? -1:dto.getJobTime();
		Double modelTime = dto.getModelTime() == null? -1:dto.getModelTime();
		Double automlTime = dto.getAutomlTime() == null ? -1:dto.getAutomlTime();

		//若时长传入全部-1，则不做环境是否存在判断
		if(!(resourceTime == -1 && jobTime == -1 && modelTime == -1) && count > 0){
			res.setMessage(messageUtil.getMessage("msg.dep.resource.prepay.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		// A value of -1 means unlimited, so only other negative values are rejected.
		if(resourceTime != -1 || jobTime != -1 || modelTime != -1 || automlTime != -1){
			if(resourceTime < 0 || jobTime < 0 || modelTime < 0 || automlTime < 0){
				res.setMessage(messageUtil.getMessage("msg.dep.resource.time.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}
		}

		Organization org = department.getOrgConfig().getOrganization();
		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			depQuotasRepository.save(depQuotas);
		}

		// The time window restarts on every successful call, even when all times are -1.
		depQuotas.setTimeStart(new Date());
		depQuotas.setResourceTime(resourceTime);
		depQuotas.setJobTime(jobTime);
		depQuotas.setModelTime(modelTime);
		depQuotas.setAutomlTime(automlTime);
		res.setCode(Constants.SC_OK);
		return res;
	}

	@ApiOperation("团队-更新资源配置-成员存储")
	@Transactional
	@RequestMapping(value = "/api/dep/allocation/allot/storage", method = RequestMethod.POST)
	public ResultResponse allotAllocation(@Valid @RequestBody DepAllocationUserStorageRequest dto) {
		ResultResponse res = new ResultResponse();
		res.setCode(Constants.SC_ERROR);
		OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
		//团队不存在
		if (department == null) {
			res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//获取资源池信息
		Long domainId = dto.getDomainId();
		if(domainId == null){
			res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
		if(null == domain){
			res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		//判断用户权限：
		//需要从团队中获取组织
		Organization org = department.getOrgConfig().getOrganization();
		if(!isDepPermission("set:resource", department.getId())) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
		if(depQuotas == null){
			depQuotas = new DepQuotas();
			depQuotas.setOrganization(org);
			depQuotas.setDepartment(department);
			depQuotas.setDomain(domain);
			depQuotas.setUserStorage(-1);
			// The instance returned by saveAndFlush is kept because later reads such as getStorage
			// go through it.
			depQuotas = depQuotasRepository.saveAndFlush(depQuotas);
		}

		//判断数据的正确性
		if(null != dto.getUserStorage() && dto.getUserStorage() != -1){
			// For a row created just above, storage is not set here, so this value comes from
			// whatever the entity defaults to.
			Integer depStorage = depQuotas.getStorage();
			Integer storage = dto.getUserStorage();
			// Member storage may not exceed the team's storage unless the team storage is -1,
			// meaning unlimited.
			if(storage != -1 &&
					(depStorage != -1) &&
					(storage < -1 ||
							storage > depStorage )){
				res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.error"));
				res.setCode(Constants.SC_MSG);
				return res;
			}

			depQuotas.setUserStorage(dto.getUserStorage());

		}else{
			depQuotas.setUserStorage(-1);
		}

		res.setCode(Constants.SC_OK);
		return res;
	}
}
