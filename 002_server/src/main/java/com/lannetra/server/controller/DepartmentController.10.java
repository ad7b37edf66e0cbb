package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.DateRequest;
import com.lannetra.server.model.request.OrgInfoRequest;
import com.lannetra.server.model.response.DepInfoResponse;
import com.lannetra.server.model.response.ListPaymentResultResponse;
import com.lannetra.server.model.response.OrgInfoResponse;
import com.lannetra.server.model.response.OverviewPaymentModel;
import com.lannetra.server.service.AccountService;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {
	final UserRepository userRepository;
	final DepUsersRepository depUsersRepository;
	final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	final PaymentRepository paymentRepository;
	final OrganizationRepository organizationRepository;
	final DomainRepository domainRepository;
	final AccountService accountService;

	final MessageUtil messageUtil;

	// GET /api/org/info — organization configuration for the current user
	@ApiOperation(value = "组织信息")
	@Transactional
	@RequestMapping(value = "/api/org/info", method = RequestMethod.GET)
	public OrgInfoResponse orgInfo() {
		OrgInfoResponse res = new OrgInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		Organization organization = user.getOrganization();
		if (organization == null) {
			organization = accountService.createOrg(user);
		}

		res.setOrgStatus(organization.getStatus());
		res.setId(organization.getId());
		res.setName(organization.getName());
		if (organization.getStatus() != null && organization.getStatus() == 0) {
			res.setCode(Constants.SC_OK);
			return res;
		} else {
			res.setGuid(organization.getGuid().substring(0, 12));
		}

		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> res.setDepartment(configs.getName());
				case 2 -> res.setDepartmentManager(configs.getName());
				case 3 -> res.setDepartmentMember(configs.getName());
			}
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

	// POST /api/org/info/alter — update organization name / level labels
	@ApiOperation(value = "组织信息修改")
	@Transactional
	@RequestMapping(value = "/api/org/info/alter", method = RequestMethod.POST)
	public OrgInfoResponse alterOrgInfo(@Valid @RequestBody OrgInfoRequest dto, HttpServletRequest request) {
		RequestContext context = new RequestContext(request);
		OrgInfoResponse res = new OrgInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		Organization oldOrg = organizationRepository.findOne(dto.getId());
		Organization organization = organizationRepository.findTopByNameAndDeleted(dto.getName(), 0);
		if (organization != null && !oldOrg.getName().equals(dto.getName())) {
			res.setMessage(messageUtil.getMessage("msg.org.name.exist"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		String department = dto.getDepartment();
		if (department == null || department.isEmpty()) {
			department = context.getMessage("msg.dep");
		}
		String departmentManager = dto.getDepartmentManager();
		if (departmentManager == null || departmentManager.isEmpty()) {
			departmentManager = context.getMessage("msg.admin");
		}
		String departmentMember = dto.getDepartmentMember();
		if (departmentMember == null || departmentMember.isEmpty()) {
			departmentMember = context.getMessage("msg.member");
		}

		organization = user.getOrganization();
		organization.setName(dto.getName());
		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> configs.setName(department);
				case 2 -> configs.setName(departmentManager);
				case 3 -> configs.setName(departmentMember);
			}
		}
		organization.setUpdatedAt(new Date());
		organization.setUpdater(user.getUsername());

		res.setCode(Constants.SC_OK);
		return res;
	}

	// POST /api/overview/payment — daily payments of the month and the previous day's total
	@ApiOperation(value = "总览-费用中心(昨日及所在月消费)")
	@Transactional(readOnly = true)
	@RequestMapping(value = "/api/overview/payment", method = RequestMethod.POST)
	@ResponseBody
	public ListPaymentResultResponse<OverviewPaymentModel> getUserPayment(@Valid @RequestBody DateRequest requestDto) {
		ListPaymentResultResponse<OverviewPaymentModel> res = new ListPaymentResultResponse<>();
		List<OverviewPaymentModel> dtoList = new ArrayList<>();

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		Long depId = ShiroUtils.getDepartmentId();
		Domain domain = domainRepository.findByIdAndDeleted(ShiroUtils.getDomain(), 0);
		Organization organization = user.getOrganization();
		if (organization.getStatus() != null && organization.getStatus() == 0) {
			return res;
		}

		Integer level = 3;
		if (depId != null) {
			OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
			level = getDepUserLevel(user, dep);
		}

		if (requestDto.getDepId() != null && requestDto.getDepId() == -1) {
			res.setCode(Constants.SC_OK);
			return res;
		}

		Date day = requestDto.getDay();
		if (day == null) {
			day = new Date();
		}
		Date sTime = TimeUtil.getFirstDayDateOfMonth(day);
		Integer days = TimeUtil.getDaysOfMonth(day);

		Calendar calendar = Calendar.getInstance();
		final Integer finalLevel = level;
		for (int i = 0; i < days; i++) {
			calendar.setTime(sTime);
			calendar.add(Calendar.DATE, i);
			Specification<Payment> spec = (Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
				Join<Payment, Materials> join = root.join("material", JoinType.INNER);

				List<Predicate> lstPredicates = new ArrayList<>();
				if (requestDto.getDepId() != null && requestDto.getDepId() != -1) {
					lstPredicates.add(cb.equal(join.get("department").get("id"), requestDto.getDepId()));
					lstPredicates.add(cb.equal(join.get("domain"), domain));
					if (finalLevel == 3) {
						lstPredicates.add(cb.equal(join.get("user"), user));
					}
				} else {
					lstPredicates.add(cb.equal(join.get("organization"), organization));
				}

				lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(calendar.getTime())));
				lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(calendar.getTime())));
				Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
				query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
				return null;
			};
			Double money = 0.00;
			List<Payment> userPaymentList = paymentRepository.findAll(spec);
			if (userPaymentList != null && userPaymentList.size() > 0) {
				for (Payment payment : userPaymentList) {
					money += payment.getMoney();
				}
			}
			DecimalFormat df = new DecimalFormat("0.0000");
			OverviewPaymentModel dto = new OverviewPaymentModel();
			dto.setPaymentDate(TimeUtil.startOfDay(calendar.getTime()));
			dto.setMoney(Double.valueOf(df.format(money)));
			dtoList.add(dto);
		}
		calendar.setTime(day);
		calendar.add(Calendar.DATE, -1);
		Date finalDay = calendar.getTime();
		Specification<Payment> spec = (Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) -> {
			Join<Payment, Materials> join = root.join("material", JoinType.INNER);

			List<Predicate> lstPredicates = new ArrayList<>();
			if (requestDto.getDepId() != null && requestDto.getDepId() != -1) {
				lstPredicates.add(cb.equal(join.get("department").get("id"), requestDto.getDepId()));
				lstPredicates.add(cb.equal(join.get("domain"), domain));
				if (finalLevel == 3) {
					lstPredicates.add(cb.equal(join.get("user"), user));
				}
			} else {
				lstPredicates.add(cb.equal(join.get("organization"), organization));
			}

			lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(finalDay)));
			lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(finalDay)));
			Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
			query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
			return null;
		};
		List<Payment> userPaymentList = paymentRepository.findAll(spec);
		Double blance = 0.00;
		if (userPaymentList != null && userPaymentList.size() > 0) {
			for (Payment payment : userPaymentList) {
				blance += payment.getMoney();
			}
		}

		DecimalFormat df = new DecimalFormat("0.0000");
		res.setBalance(Double.valueOf(df.format(blance)));

		res.setList(dtoList);

		res.setCode(Constants.SC_OK);
		return res;
	}

	// GET /api/dep/info/{id} — department details by id
	@ApiOperation(value = "部门详情")
	@Transactional
	@RequestMapping(value = "/api/dep/info/{id}", method = RequestMethod.GET)
	public DepInfoResponse depInfo(@ApiParam("部门id") @PathVariable(value = "id") Long id) {
		DepInfoResponse res = new DepInfoResponse();
		res.setCode(Constants.SC_ERROR);

		Long userId = ShiroUtils.getUserId();
		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}

		User user = userRepository.findOne(userId);
		if (user == null) {
			res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
			return res;
		}

		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(id);
		res.setDepId(dep.getId());
		res.setDepName(dep.getName());
		res.setDescription(dep.getDescription());
		res.setGuid(dep.getGuid().substring(0, 12));

		DepUsers depUsersAdmin = depUsersRepository.findTopByDepartmentAndType(dep, 1);
		if (depUsersAdmin != null) {
			User depAdmin = depUsersAdmin.getUser();
			res.setUsername(depAdmin.getUsername());
			res.setName(depAdmin.getName() == null ? depAdmin.getUsername() : depAdmin.getName());
		}
		Integer enabledNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeletedAndState(dep, 1, 1, 0, 1);
		res.setEnabledNum(enabledNum);
		Integer disabledNum = depUsersRepository.countByDepartmentAndUserStatusAndUserStateAndUserDeletedAndState(dep, 1, 1, 0, -1);
		res.setDisabledNum(disabledNum);
		Integer consumersNum = enabledNum + disabledNum;
		res.setMemberNum(consumersNum);
		res.setCreatedAt(dep.getCreatedAt());
		Organization organization = dep.getOrgConfig().getOrganization();
		List<OrgConfig> orgConfigs = organization.getOrgConfigs();
		for (OrgConfig configs : orgConfigs) {
			switch (configs.getLevel()) {
				case 1 -> res.setDepartment(configs.getName());
				case 2 -> res.setDepartmentManager(configs.getName());
				case 3 -> res.setDepartmentMember(configs.getName());
			}
		}

		res.setCode(Constants.SC_OK);
		return res;
	}

}
