/*
 * Serves the REST endpoints that manage storage volumes within a domain: a paged list with usage,
 * price and allocatable capacity, SSH and base details, the workloads attached to a storage, edits
 * that rename, grow or re-password it, soft deletion, department sharing, and start, stop and
 * restart. Each storage maps in Kubernetes to a namespace named by its guid, which holds a
 * deployment named "deploy-storage" and, for type 1, a claim named "pvc-" plus the guid.
 * judgeStorage merges organization, department, member and cluster headroom into one allocatable
 * figure, which the list, the detail view and expansion all use. storageIsBind decides whether
 * active workloads hold a storage. Handlers change the entity loaded inside their transaction and
 * put operation-log details into request attributes, and the mutating ones set "result" to "true"
 * once they succeed.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageExpansionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.StorageExpansion;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.EditStorageRequest;
import com.lannetra.server.model.request.ResetStoragePwdRequest;
import com.lannetra.server.model.request.ShareStorageRequest;
import com.lannetra.server.model.request.StorageAuthRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.GetStorageResourceResponse;
import com.lannetra.server.model.response.GetStorageResponse;
import com.lannetra.server.model.response.GetStorageSSHInfoResponse;
import com.lannetra.server.model.response.ListStorageExpansionResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StorageBaseResponse;
import com.lannetra.server.service.AsyncUpdateLonghornService;
import com.lannetra.server.common.HashUtil;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * 存储
 */
@RestController
@Api(description = "存储")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class StorageController extends BaseController {

	private static final Logger logger = Logger.getLogger(StorageController.class);
	/**
	 * Route prefix for every mapping in this controller; each handler appends its own suffix, such
	 * as /edit or /{id}.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/storage";

	
	/**
	 * Besides lookups by id, this repository supplies the paged Specification query, the
	 * per-status counts for the list header, and the organization, department and member capacity
	 * sums that judgeStorage subtracts from quotas.
	 */
	@Autowired
	private StorageRepository storageRepository;
	
	@Autowired
	private PriceRepository priceRepository;
	@Autowired
	private MgrUserRepository mgrUserRepository;
	@Autowired
	private MaterialsRepository materialsRepository;
	@Autowired
	private PaymentRepository paymentRepository;
	@Autowired
	private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	@Autowired
	private StorageDeptRepository storageDeptRepository;
	@Autowired
	private StorageExpansionRepository storageExpansionRepository;
	@Autowired
	private ModelVersionRepository modelVersionRepository;
	@Autowired
	private ServiceRepository serviceRepository;
	/**
	 * Called only for type 3 storages during expansion, where it receives the new total capacity
	 * instead of a claim patch.
	 */
	@Autowired
	private AsyncUpdateLonghornService longhornService;
	@Autowired
	private OrganizationQuotasRepository organizationQuotasRepository;
	@Autowired
	private DepQuotasRepository depQuotasRepository;
	@Autowired
	private DepUserQuotasRepository depUserQuotasRepository;
	@Autowired
	private DepUsersRepository depUsersRepository;
	/**
	 * Reports a volume's used bytes as a string and the cluster's remaining storage capacity; both
	 * are read through a K8sFactory of the storage's domain.
	 */
	@Autowired
	private StorageServiceFactory storageServiceFactory;
	
	/**
	 * Resolves message keys into display text for status labels, error messages and
	 * not-allocatable reasons; share and pwd resolve their messages through a RequestContext
	 * instead.
	 */
	@Autowired
	private MessageUtil messageUtil;
	
	/**
	 * Page template from configuration; manageStorage replaces its ##HOST##, ##PORT##, ##USER##
	 * and ##PWD## markers and writes the result straight to the response.
	 */
	@Value("${ai.explorer.url}")
	private String explorerurl;
	/**
	 * Deployment name inside each storage namespace; restartStorage, startStorage, stopStorage and
	 * pwd spell the same value as a literal, so a rename must reach those calls too.
	 */
	private static final String DEPLOY_NAME = "deploy-storage";
	
	/**
	 * Lists non-deleted storages of the current domain page by page, then enriches each row with
	 * labels, sharing, billed amount, usage, allocatable capacity and bind state. The per-status
	 * counts attached to the response cover the whole domain and ignore the request filters.
	 */
	@RequiresPermissions(value={"user:selectstorage"})
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "获取存储列表", notes = "")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "search", value = "搜索信息", required = false, dataType = "String"),
		@ApiImplicitParam(name = "status", value = "状态：-9:资源不足 -1：申请失败 0：申请中 1：正常", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "free", value = "0表示免费1表示计费", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "depId", value = "部门id", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
		@ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
		@ApiImplicitParam(name = "currentPage", value = "页码", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
		})
	public ResultListResponse<GetStorageResponse> listStorage(@RequestParam(required = false) String search,
			@RequestParam(required = false) Integer dateType, @RequestParam(required = false) Integer free,
			@RequestParam(required = false) Long depId, @RequestParam(required = false) Integer status,
			@RequestParam(required = false) String createdAt, @RequestParam(required = false) String updatedAt,
            @RequestParam(required = false, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
			HttpServletRequest request) {
		// Code 1 marks failure and becomes 0 only after every row and the counts are built; an
		// exception returns the partly filled response with code 1.
		ResultListResponse<GetStorageResponse> res = new ResultListResponse<GetStorageResponse>();
		res.setCode(1);
		try {
			// Newest first by default; dateType 0 switches to oldest first, 1 keeps newest first,
			// and any other value keeps the default.
			Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
			if (null != dateType && 0 == dateType) {
				sort = Sort.by(Sort.Direction.ASC, "createdAt");
			} else if (null != dateType && 1 == dateType) {
				sort = Sort.by(Sort.Direction.DESC, "createdAt");
			}
			// Callers count pages from 1 while PageRequest counts from 0, so page 1 becomes index
			// 0; zero or negative pages are clamped to the first page.
			if (currentPage < 1) currentPage = 1;
			Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
			//当前domain
			Domain domain = new Domain();
			// The domain id comes from the "domain" request attribute; if it is missing or not
			// numeric the id stays -1, and that value is what the domain filter, the counts and
			// the k8sFactory lookup receive.
			Long domainId = -1L;
			try {
				domainId = Long.valueOf(request.getAttribute("domain").toString());
			} catch (Exception e) {
			}
			domain.setId(domainId);
			// Builds the where clause from the request filters; deleted = 0 and the domain match
			// are added every time, the rest only when their parameter is given.
			Specification<Storage> spec = new Specification<Storage>() {
				@Override
				public Predicate toPredicate(Root<Storage> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
					List<Predicate> list = new ArrayList<>();
					//未删除的存储
					list.add(cb.equal(root.get("deleted"), 0));
					// Compares the association with a Domain object that carries only the id, so
					// the match is on domain identity.
					list.add(cb.equal(root.get("domain"), domain));
					// The test runs on the string form of status; concatenation turns a null
					// Integer into the text "null", so whether an absent status skips this filter
					// depends on how StringUtils.isEmpty treats that text. free and depId below
					// are tested the same way.
					if(!StringUtils.isEmpty(status+"")) {
						list.add(cb.equal(root.get("status"), status));
					}
					if (!StringUtils.isEmpty(free + "")) {
						// free lives on the organization, reached through the department,
						// orgConfig and organization joins.
						list.add(cb.equal(root.get("department").get("orgConfig").get("organization").get("free"), free));
					}
					if (!StringUtils.isEmpty(search)) {
						// Trims the search text and matches it as a substring of the storage name,
						// guid, organization name or owner username; a hit on any one of them
						// keeps the row.
						list.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"),
								cb.like(root.get("guid"), "%" + search.trim() + "%"),
								cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%"),
								cb.like(root.get("user").get("username"), "%" + search.trim() + "%")
								));
					}
					// A department filter also excludes storages whose name equals their own guid,
					// besides storages of other departments.
					if (!StringUtils.isEmpty(depId + "")) {
						list.add(cb.equal(root.get("department").get("id"), depId));
						//排除名称与guid相同的存储
						list.add(cb.notEqual(root.get("name"),root.get("guid")));
					}
					SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
					// A date range needs both values: createdAt is the first day and updatedAt the
					// last, widened to whole days, so days d1 to d2 cover from the start of d1 to
					// the end of d2. A parse failure only prints the trace and drops the range.
					if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
						try {
							list.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)),
									TimeUtil.endOfDay(d.parse(updatedAt))));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					// The array is sized to the list so toArray fills it in place instead of
					// allocating another.
					Predicate[] p = new Predicate[list.size()];
					query.where(cb.and(list.toArray(p)));					
					// The predicates are installed through query.where and null is returned, so
					// the clause set here is what the repository runs, both for the page and for
					// its count.
					return null;
				}
			};
			// totalElements and totalPages of this page follow the filters, unlike the status
			// counts computed after the loop.
			Page<Storage> page = storageRepository.findAll(spec, pageable);
			// One client serves the whole page, since the filter keeps every row in the same
			// domain.
			K8sFactory k8sFactory=FactoryCollection.k8sFactory(domainId);
			for (Storage storage : page.getContent()) {
				boolean isdelete = false ;
				GetStorageResponse dto = new GetStorageResponse();

				try {
					// Any linked resource, service or job version, whatever its state, sets
					// isdelete; a failure while reading the collections is swallowed and leaves it
					// false.
					if (storage.getResources().size()>0 ||storage.getServices().size()>0||storage.getJobVersions().size()>0) {
						isdelete=true;
					}
				} catch (Exception e) {
				}
				
				//计算可分配容量
				Map<String,Object> mapjudge = judgeStorage(storage,domain);
				// judgeStorage always fills capacity, while type is present only when some quota
				// level is exhausted, so the reason label is set only then.
				dto.setAllocatable(Double.valueOf(mapjudge.get("capacity").toString()));
				if(mapjudge.get("type")!=null) {
					dto.setNotAllocatableType(messageUtil.getMessage(mapjudge.get("type").toString()));
				}
				//判断当前组织是否免费
				try {
					// Free values 1 and 0 get localized labels; any other value, or a failure
					// while walking the organization chain, leaves the label unset.
					dto.setFree(storage.getDepartment().getOrgConfig().getOrganization().getFree());
					if (null != dto.getFree() && 1 == dto.getFree()) {
						dto.setFreeZh_cn(messageUtil.getMessage("msg.org.free"));
					} else if (null != dto.getFree() && 0 == dto.getFree()) {
						dto.setFreeZh_cn(messageUtil.getMessage("msg.org.not.free"));
					}
					
				} catch (Exception e) {
				}
				dto.setStatus(storage.getStatus());
				// EncodeUtil.rawInput turns the stored password back into the plain form, the same
				// form that modStorage and pwd compare against incoming passwords.
				dto.setPwd(EncodeUtil.rawInput(storage.getPassword()));
				// These reads sit outside any inner try, so a storage without a department and
				// organization chain sends the whole listing to the outer catch.
				dto.setOrgGuid(storage.getDepartment().getOrgConfig().getOrganization().getGuid());
				dto.setOrgName(storage.getDepartment().getOrgConfig().getOrganization().getName());
				
				// Status codes map to labels: 0 requesting, 1 normal, -1 apply failed, -9
				// insufficient system resources, 2 stopped; any other code gets no label.
				if (StringUtils.isEmpty(dto.getStatus()+"")) {
					dto.setStatusZh_cn("--");
				} else if (0 == dto.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.storage.requiring"));
				} else if (1 == dto.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.storage.normal"));
				} else if (-1 == dto.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.storage.apply.fail"));
				}else if (-9 == dto.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.system.resource.error"));
				}
				else if (2 == dto.getStatus()) {
					dto.setStatusZh_cn(messageUtil.getMessage("msg.modelservice.stop"));
				}
				dto.setIsdelete(isdelete);
				dto.setCreatedAt(storage.getCreatedAt());
				dto.setGuid(storage.getGuid());
				dto.setId(storage.getId());
				dto.setName(storage.getName());
				dto.setOrgUser(storage.getUser().getName());
				dto.setUsername(storage.getUser().getUsername());
				dto.setType(storage.getType());
				
				// share lists only the owner's departments whose orgConfig level is 1 and whose
				// status is 1, each with the rw flag of this storage's StorageDept row for that
				// department, or an empty string when there is no row.
				if (storage.getUser().getDepartments() != null) {
					JSONArray jsona = new JSONArray();
					for (OrgConfigDepartment deps : storage.getUser().getDepartments()) {
						if (deps.getOrgConfig().getLevel() == 1 && deps.getStatus() == 1) {
							JSONObject jsono = new JSONObject();
							jsono.put("departmentId", deps.getId());
							jsono.put("departmentName", deps.getName());
							StorageDept sdept = storageDeptRepository.findByStorageIdAndDepartment(storage.getId(),
									deps);
							if (sdept != null) {
								jsono.put("rw", sdept.getRw());
							} else {
								jsono.put("rw", "");
							}
							jsona.add(jsono);
						}
					}
					dto.setShare(jsona);
				}
				// Epoch seconds taken at a fixed +8 offset, paired with createdAt's epoch seconds
				// to give the age shown as usedTime.
				Long now = LocalDateTime.now().toEpochSecond(ZoneOffset.of("+8"));
				Long create = storage.getCreatedAt().getTime() / 1000;
				dto.setPrice("0");
				try {
					// Sums the payments of type 2 for this storage and owner, formatted to four
					// decimals, so 1.5 becomes "1.5000"; no payments, or a failure, keeps "0".
					Double money = paymentRepository.sumByResourceIdAndTypeAndUser(storage.getId(), 2, storage.getUser());
					if (money != null) {
						dto.setPrice(new DecimalFormat("0.0000").format(money));
					}
				} catch (Exception e) {
				}
				try {
					// used is the volume's byte count and total converts the capacity to bytes, so
					// 10 gives 10 * 1024 * 1024 * 1024 = 10737418240; usedValue shows both as
					// trimmed sizes.
					String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
					dto.setUsed(Long.valueOf(volumeUsed));
					dto.setTotal(storage.getCapacity().longValue() * 1024L * 1024L * 1024L);
					dto.setUsedValue(messageUtil.getMessage("msg.engine.used") + " "
							+ SizeConverter.BTrim.convert(Long.valueOf(volumeUsed)) + "/"
							+ SizeConverter.GBTrim.convert(storage.getCapacity()));
				} catch (Exception e) {
					// When usage cannot be read, used is 0, total is the capacity value as stored,
					// and the label reads 0GB against the capacity.
					dto.setUsed(0L);
					dto.setTotal(storage.getCapacity().longValue());
					dto.setUsedValue(messageUtil.getMessage("msg.engine.used") + " 0GB/"
							+ SizeConverter.GBTrim.convert(storage.getCapacity()));
				}
				// Age since creation in seconds, formatted by praseFromLong2DHMSString.
				dto.setUsedTime(StringUtils.praseFromLong2DHMSString(now - create));
				// Relative login path built from the storage's web port, so port 30080 gives
				// k8s/30080/index.php?user/loginSubmit.
				dto.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
				
				//判断存储能否修改容量
				if(storageIsBind(storage)) {
					dto.setIsBindResource(true);
				}else {
					dto.setIsBindResource(false);
				}
				res.getList().add(dto);
			}
			//按状态统计存储数量
			com.alibaba.fastjson.JSONObject jsonObject=new com.alibaba.fastjson.JSONObject();
			// Each row is [status, count] for the whole domain. Keys -9, -1, 0, 1 and 2 are
			// filled, with 0 where no row exists, so rows (1,5) and (-1,2) give -9:0, -1:2, 0:0,
			// 1:5, 2:0; other statuses are not reported.
			List<Object[]> objects= storageRepository.countGroupByStatus(domain.getId());
			Object[] o9=objects.stream().filter(object->object[0].toString().equals("-9")).findAny().orElse(null);
			jsonObject.put("-9",o9==null?0:o9[1]);
			for(int i=-1;i<=2;i++){
				final String finalI=i+"";
				Object[] obj=objects.stream().filter(object->object[0].toString().equals(finalI)).findAny().orElse(null);
				if(obj!=null){
					jsonObject.put(finalI,obj[1]);
				}else jsonObject.put(finalI,0);
			}
			res.setJsonObject(jsonObject);
			//分页
			res.setPage(currentPage);
			// size carries the number of pages, not the page size.
			res.setSize(Long.valueOf(page.getTotalPages()));
			res.setTotal(page.getTotalElements());
			res.setCode(0);
		} catch (Exception e) {
			// Errors are logged and reported through the message with code still 1; nothing is
			// rethrown from here.
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.list.error"));
			return res;
		}
		return res;
	}
	
	/**
	 * Computes how much more capacity this storage's owner may allocate. Each level's headroom is
	 * its quota minus what is already allocated, clamped at zero, with -1 meaning unlimited. The
	 * member level applies only to department users of type 3 and narrows the department figure.
	 * The result is the smallest limited level, further bounded by the cluster's remaining
	 * capacity. type holds the message key of an exhausted level, and a later check overwrites an
	 * earlier one, so member wins over department, which wins over organization.
	 */
	public Map<String,Object> judgeStorage(Storage storage, Domain domain) throws ApiException{
		
		Map<String,Object>  map = new HashMap<>();
		Organization org = storage.getDepartment().getOrgConfig().getOrganization();
		OrganizationQuotas orgQuotas = organizationQuotasRepository
				.findByOrganizationAndDomainId(storage.getDepartment().getOrgConfig().getOrganization(), domain.getId());
		//组织已分配容量
		Integer allAllocated = storageRepository.sumQuotaAllocatedByOrgAndDomainId(org,domain.getId());
		if (null == allAllocated) {
			allAllocated = 0;
		}
		int orgRemained;
		// A quota of -1 means unlimited and propagates as -1; otherwise the difference is floored
		// at zero, so quota 100 with 120 allocated gives 0, not -20.
		if (orgQuotas.getStorage() == -1) {
			orgRemained = -1;
		} else {
			orgRemained = orgQuotas.getStorage() - allAllocated < 0 ? 0 : orgQuotas.getStorage() - allAllocated;
		}
		// Zero headroom records the organization reason; the department and member checks below
		// may replace it.
		if (orgRemained != -1 && orgRemained <= 0) {
			map.put("type", "msg.operationloginterceptor.2.0.org");
		}
		// A missing department quota row, or one with a null storage value, leaves the department
		// unlimited.
		DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(storage.getDepartment(), domain.getId());
		Integer depCapacity = -1;
		if (depQuotas != null && depQuotas.getStorage() != null) {
			depCapacity = depQuotas.getStorage() == null ? -1 : depQuotas.getStorage();
		}
		//部门已分配容量
		Integer depAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainId(storage.getDepartment().getId(), domain.getId());
		if (null == depAllAllocated) {
			depAllAllocated = 0;
		}
		int depRemained;
		if (depCapacity == -1) {
			depRemained = -1;
		} else {
			depRemained = depCapacity - depAllAllocated < 0 ? 0 : depCapacity - depAllAllocated;
		}
		if (depRemained != -1 && depRemained <= 0) {
			map.put("type", "msg.operationloginterceptor.2.0.department");
		}
		// Only a department user of type 3 has a personal quota; other users, and a type 3 user
		// without a quota row, are limited by the department alone.
		DepUsers depUser = depUsersRepository.findTopByUserAndDepartment(storage.getUser(), storage.getDepartment());
		if(null!=depUser && null!=depUser.getType() && depUser.getType()==3) {
			DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(storage.getUser(),
					storage.getDepartment(), domain);
			Integer storageQuota = -1;
			if (null != userQuotas) {
				storageQuota = userQuotas.getStorage() != null ? userQuotas.getStorage() : -1;
				Integer userAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUser(storage.getDepartment().getId(), domain, storage.getUser());
				if (null == userAllAllocated) {
					userAllAllocated = 0;
				}
				int userRemained;
				if (storageQuota == -1) {
					userRemained = -1;
				} else {
					userRemained = storageQuota - userAllAllocated < 0 ? 0 : storageQuota - userAllAllocated;
				}
				if (userRemained != -1 && userRemained <= 0) {
					map.put("type", "msg.operationloginterceptor.2.0.member");
				}
				// The member figure folds into depRemained: both limited gives the smaller, only
				// the member limited gives the member figure, and an unlimited member leaves the
				// department figure unchanged. Department 30 left with member 5 left gives 5.
				if(userRemained != -1 && depRemained != -1) {
					depRemained = Math.min(userRemained, depRemained);
				}else if (userRemained != -1 && depRemained == -1) {
					depRemained = userRemained;
				}
			}
		}
		//System资源容量
		long devRemained=storageServiceFactory.getSysCapacityRemained(FactoryCollection.k8sFactory(domain.getId()));
		
		// Takes the minimum over the levels that are not -1. Organization 40 left, department
		// unlimited but member 5 left, and cluster 200 give min(200, min(40, 5)) = 5.
		Long capacity=0l;
		if (orgRemained != -1 && depRemained != -1) {
			capacity = Math.min(devRemained, Math.min(orgRemained, depRemained));
		} else if (orgRemained != -1 && depRemained == -1) {
			capacity = Math.min(devRemained, orgRemained);
		} else if (orgRemained == -1 && depRemained != -1) {
			capacity = Math.min(devRemained, depRemained);
		}else {
			capacity = devRemained;
		}
		map.put("capacity", capacity);	
		return map;
	}

	/**
	 * Returns ssh and scp command lines and the plain password for reaching a storage's SSH port
	 * through the domain's service address. The result attribute is set to false and this handler
	 * does not change it.
	 */
	@RequiresPermissions(value={"user:selectstorage"})
	@RequestMapping(value = BASE_PATH + "/sshinfo/{id}", method = RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "获取存储服务ssh信息", notes = "", response = ResultResponse.class)
	public GetStorageSSHInfoResponse getSSHinfo(@PathVariable("id") Long id, HttpServletRequest request) throws Exception{
		GetStorageSSHInfoResponse res = new GetStorageSSHInfoResponse();
		res.setCode(1);
		request.setAttribute("result","false");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			String master = "";
			// The host is the value of the domain's ai.service.address setting; the loop does not
			// stop at a match, so with duplicates the last one wins, and without one the host is
			// empty.
			for (DomainConfigValue val : storage.getDomain().getDomainConfigValues()) {
				if ("ai.service.address".equals(val.getKey().getName())) {
					master = val.getValue();
				}
			}
			// The XShell form puts the port after the host, OpenSSH uses -p and scp uses -P; host
			// h1 with port 30022 gives "ssh root@h1 -p 30022" and "scp -P 30022 xxx
			// root@h1:/data", with xxx appearing literally.
			res.setXShellSsh("ssh root@" + master + " " + storage.getSshPort());
			res.setOpenSSH("ssh root@" + master + " -p " + storage.getSshPort());
			res.setOpenSSHScp("scp -P " + storage.getSshPort() + " xxx root@" + master + ":/data");
			res.setPwd(EncodeUtil.rawInput(storage.getPassword()));
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.sshinfo.error"));
			return res;
		}
	}

	/**
	 * Lists the workloads attached to one storage, picked by resourceType: 1 development
	 * resources, 2 training job versions, 3 model services whose current model version lives on
	 * the storage, 4 projects and 5 annotations. Rows come from entity collections and per-version
	 * queries, so filtering, sorting and paging all happen in memory.
	 */
	@RequiresPermissions(value={"user:selectstorage"})
	@RequestMapping(value = BASE_PATH + "/resource", method = RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "获取存储资源使用列表", notes = "")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "id", value = "存储编号", required = true, dataType = "Integer"),
		@ApiImplicitParam(name = "status", value = "开发环境(-9:资源不足 -3：恢复失败；-2:申请不通过 -1：审核不通过；0：待审核；1：运行中；2：扩容待审核；3：已回收；4：资源申请中；5：恢复中；6：扩容中) 模型训练(-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止) 模型服务(-9:资源不足 -5:部署失败 -4：扩容失败 -3：发布失败 -2：停止；-1：审核不通过；0：审核中；1：部署中；2：运行中；3：发布中；4：扩容待审核; 5:扩缩容中)", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "resourceType", value = "1开发环境,2模型训练,3训练模型", required = true, dataType = "Integer"),
		@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "search", value = "搜索信息", required = false, dataType = "String"),
		@ApiImplicitParam(name = "currentPage", value = "页码", required = false, dataType = "Integer"),
		@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
	})
	public ResultListResponse<GetStorageResourceResponse> getStorageResource(@RequestParam(required = false) String search,
			@RequestParam(required = true) Integer resourceType, @RequestParam(required = false) Integer dateType,
			@RequestParam(required = true) Long id, @RequestParam(required = false) Integer status,
			@RequestParam(required = false, defaultValue = "1") Integer currentPage,
			@RequestParam(required = false, defaultValue = "10") Integer pagesize,
			HttpServletRequest request) {
		ResultListResponse<GetStorageResourceResponse> res = new ResultListResponse<GetStorageResourceResponse>();
		res.setCode(1);
		try {
			if(StringUtils.isEmpty(id+"")) {
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			List<GetStorageResourceResponse> dtoList = new ArrayList<>();
			// Clamped before paging so the slice start computed below does not go negative.
			if (currentPage < 1) currentPage = 1;
			Storage storage = storageRepository.findOne(id);
			// An unknown id leaves the list empty and still returns code 0 rather than an error.
			if (null != storage) {
				if (StringUtils.isEmpty(resourceType + "") || 1 == resourceType) {
					for (Resource resource : storage.getResources()) {
						boolean flag = false;
						// Soft-deleted entries are skipped; then flag must survive two filters,
						// the search text as a case-sensitive substring of name or guid, and the
						// requested status. Job versions, projects and annotations repeat this
						// pattern.
						if (1 == resource.getDeleted()) {
							continue;
						}
						if (!StringUtils.isEmpty(search)) {
							if (resource.getName().contains(search) || resource.getGuid().contains(search)) {
								flag = true;
							}
						}else {
							flag = true;
						}
						if(flag) {
							if (!StringUtils.isEmpty(status + "")) {
								flag = status==resource.getStatus();
							}else {
								flag = true;
							}
						}
						if(flag) {
							GetStorageResourceResponse dto = new GetStorageResourceResponse();
							dto.setCreator(resource.getUser().getName()+"--"+resource.getUser().getUsername());
							String pricepackage = "";
							// Describes the price package: a package P with GPU item X times 2, 8
							// cores and 32 GB memory becomes "P(GPU:X*2<unit>,CPU:8<unit>,<memory
							// label>:32GB)", with units and label resolved from message keys; the
							// GPU part is left out when the package has none.
							pricepackage +=resource.getPack().getName()+"(";
							if (null != resource.getPack().getGpu()) {
								pricepackage +="GPU:"+resource.getPack().getGpu().getChargeItem()+"*"+resource.getPack().getGpuNum()+messageUtil.getMessage("msg.operationloginterceptor.2.0.ge")+",";
							}
							pricepackage +="CPU:"+resource.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+","+messageUtil.getMessage("msg.resource.menory")+":"+resource.getPack().getMemoryNum()+"GB)";
							dto.setPricepackage(pricepackage);
							// sharePackage is filled only for packages split into more than one
							// slice, prefixing the slice count to a message.
							if(resource.getPack().getSlice()!=null&&resource.getPack().getSlice()>1) {
								dto.setSharePackage(resource.getPack().getSlice()+messageUtil.getMessage("msg.org.share.package.error"));
							}
							dto.setCreatedAt(resource.getCreatedAt());
							dto.setGuid(resource.getGuid());
							dto.setId(resource.getId());
							dto.setName(resource.getName());
							dto.setResourceGuid(resource.getGuid());
							dto.setResourceId(resource.getId());
							dto.setResourceName(resource.getName());
							dto.setResourceType(1);
							dto.setResourceTypeValue(messageUtil.getMessage("msg.frame.type.resource"));
							dto.setStatus(resource.getStatus());
							// Each development-resource status code listed here gets a label; an
							// unlisted code such as -6 leaves statusValue unset.
							if(resource.getStatus()==null) dto.setStatusValue("--");
							else if(-1 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.failure"));
							else if(0 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.to.audit"));
							else if(1 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.audit.success"));
							else if(2 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.expand.pending"));
							else if(3 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.recovery"));
							else if(-3 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.restore.failed"));
							else if(-2 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.application.failure"));
							else if(4 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.requiring"));
							else if(5 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.recovering"));
							else if(6 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.expansion.exping"));
							else if(-9 == resource.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
							dtoList.add(dto);
						}
					}
				}
				else if(!StringUtils.isEmpty(resourceType + "") && 2 == resourceType) {
					// Training rows are job versions; search matches the parent job's name or the
					// version guid.
					for (JobVersion version : storage.getJobVersions()) {
						boolean flag = false;
						if (1 == version.getDeleted()) {
							continue;
						}
						if (!StringUtils.isEmpty(search)) {
							if (version.getJob().getName().contains(search) || version.getGuid().contains(search)) {
								flag = true;
							}
						}else {
							flag = true;
						}
						if(flag) {
							if (!StringUtils.isEmpty(status + "")) {
								flag = status==version.getStatus();
							}else {
								flag = true;
							}
						}
						if(flag) {
							GetStorageResourceResponse dto = new GetStorageResourceResponse();
							dto.setCreator(version.getJob().getUser().getName()+"--"+version.getJob().getUser().getUsername());
							String pricepackage = "";
							pricepackage +=version.getPack().getName()+"(";
							if (null != version.getPack().getGpu()) {
								pricepackage +="GPU:"+version.getPack().getGpu().getChargeItem()+"*"+version.getPack().getGpuNum()+messageUtil.getMessage("msg.operationloginterceptor.2.0.ge")+",";
							}
							pricepackage +="CPU:"+version.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+","+messageUtil.getMessage("msg.resource.menory")+":"+version.getPack().getMemoryNum()+"GB)";
							dto.setPricepackage(pricepackage);
							dto.setCreatedAt(version.getCreatedAt());
							dto.setGuid(version.getGuid());
							dto.setId(version.getId());
							dto.setName(version.getJob().getName());
							dto.setResourceGuid(version.getGuid());
							// id and guid refer to the version, while resourceId and the names
							// refer to the parent job.
							dto.setResourceId(version.getJob().getId());
							dto.setResourceName(version.getJob().getName());
							dto.setResourceType(2);
							dto.setResourceTypeValue(messageUtil.getMessage("msg.frame.type.job"));
							dto.setStatus(version.getStatus());
							if(version.getStatus()==null) dto.setStatusValue("--");
							else if(-3 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.start.fail"));
							else if(-2 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.apply.fail"));
							else if(-1 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianshibai"));
							else if(0 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.dengdaixunlian"));
							else if(1 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianzhong"));
							else if(2 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.xunlianwancheng"));
							else if(3 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.resource.job.tingzhi"));
							else if(-9 == version.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
							dtoList.add(dto);
						}
					}
				}
				else if(!StringUtils.isEmpty(resourceType + "") && 3 == resourceType) {
					// A model version belongs to this storage when its model path starts with the
					// storage id and a colon, so id 12 matches paths beginning "12:"; for each,
					// the non-deleted services whose current model version it is are listed.
					List<ModelVersion> modelVersions = modelVersionRepository.findByModelPathStartsWithAndDeleted(storage.getId()+":", 0);
					if(null != modelVersions && modelVersions.size()>0) {
						for(ModelVersion modelVersion : modelVersions) {
							List<com.lannetra.server.entity.Service> services = serviceRepository.findByCurrentModelVersionAndDeleted(modelVersion, 0);
							for(com.lannetra.server.entity.Service service:services) {
								ServiceDeployRecord current = service.getCurrent();
								// One condition carries both filters: empty search or a substring
								// hit on the service name or deploy-record guid, and empty status
								// or a match on the current record's status. guid and status come
								// from the current deploy record, id and name from the service.
								if ((StringUtils.isEmpty(search)||service.getName().contains(search) || current.getGuid().contains(search)) && (StringUtils.isEmpty(status+"")||status==current.getStatus())) {
									GetStorageResourceResponse dto = new GetStorageResourceResponse();
									dto.setCreator(service.getUser().getName()+"--"+service.getUser().getUsername());
									String pricepackage = "";
									pricepackage +=current.getPack().getName()+"(";
									if (null != current.getPack().getGpu()) {
										pricepackage +="GPU:"+current.getPack().getGpu().getChargeItem()+"*"+current.getPack().getGpuNum()+messageUtil.getMessage("msg.operationloginterceptor.2.0.ge")+",";
									}
									pricepackage +="CPU:"+current.getPack().getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+","+messageUtil.getMessage("msg.resource.menory")+":"+current.getPack().getMemoryNum()+"GB)";
									dto.setPricepackage(pricepackage);
									dto.setCreatedAt(service.getCreatedAt());
									dto.setGuid(current.getGuid());
									dto.setId(service.getId());
									dto.setName(service.getName());
									dto.setResourceGuid(current.getGuid());
									dto.setResourceId(service.getId());
									dto.setResourceName(service.getName());
									dto.setResourceType(3);
									dto.setResourceTypeValue(messageUtil.getMessage("msg.frame.type.model"));
									dto.setStatus(current.getStatus());
									if(current.getStatus()==null) dto.setStatusValue("--");
									else if(-5 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.deploy.fail"));
									else if(-4 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.capacity.expansion.fail"));
									else if(-3 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.fabu.fail"));
									else if(-2 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.stop"));
									else if(-1 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.audit.not.pass"));
									else if(0 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.auditing"));
									else if(1 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.deploying"));
									else if(2 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.running"));
									else if(3 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.fabu"));
									else if(4 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.modelservice.expansion.audit"));
									else if(-9 == current.getStatus()) dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
									dtoList.add(dto);
								}
							}
						}
					}
				}
				else if(!StringUtils.isEmpty(resourceType + "") && 4 == resourceType) {
					// Projects add an image and a type label, 0 public and 1 private; status 1 is
					// running and 0 stopped, and other values get no label.
					for (MLabProject pro : storage.getMLabProjects()) {
						boolean flag = false;
						if (1 == pro.getDeleted()) {
							continue;
						}
						if (!StringUtils.isEmpty(search)) {
							if (pro.getName().contains(search) || pro.getGuid().contains(search)) {
								flag = true;
							}
						}else {
							flag = true;
						}
						if(flag) {
							if (!StringUtils.isEmpty(status + "")) {
								flag = status==pro.getStatus();
							}else {
								flag = true;
							}
						}
						if(flag) {
							GetStorageResourceResponse dto = new GetStorageResourceResponse();
							dto.setCreator(pro.getUser().getName()+"--"+pro.getUser().getUsername());
							
							dto.setCreatedAt(pro.getCreatedAt());
							dto.setGuid(pro.getGuid());
							dto.setId(pro.getId());
							dto.setName(pro.getName());
							dto.setResourceGuid(pro.getGuid());
							dto.setResourceId(pro.getId());
							dto.setResourceName(pro.getName());
							dto.setImage(pro.getImage());
							dto.setResourceType(4);
							dto.setResourceTypeValue(messageUtil.getMessage("msg.frame.type.project"));
							dto.setStatus(pro.getStatus());
							if(pro.getStatus() == 1) dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
							else if (pro.getStatus() == 0) dto.setStatusValue(messageUtil.getMessage("msg.project.stop"));
							dto.setType(pro.getType());
							if(pro.getType() == 0) dto.setTypeValue(messageUtil.getMessage("msg.project.public"));
							else if (pro.getType() == 1) dto.setTypeValue(messageUtil.getMessage("msg.project.private"));
							dtoList.add(dto);
						}
					}
				}
				else if(!StringUtils.isEmpty(resourceType + "") && 5 == resourceType) {
					for (Annotation annotation : storage.getAnnotations()) {
						boolean flag = false;
						if (1 == annotation.getDeleted()) {
							continue;
						}
						if (!StringUtils.isEmpty(search)) {
							if (annotation.getName().contains(search) || annotation.getGuid().contains(search)) {
								flag = true;
							}
						}else {
							flag = true;
						}
						if(flag) {
							if (!StringUtils.isEmpty(status + "")) {
								flag = status==annotation.getStatus();
							}else {
								flag = true;
							}
						}
						if(flag) {
							GetStorageResourceResponse dto = new GetStorageResourceResponse();
							dto.setCreator(annotation.getUser().getName()+"--"+annotation.getUser().getUsername());
							dto.setCreatedAt(annotation.getCreatedAt());
							dto.setGuid(annotation.getGuid());
							dto.setId(annotation.getId());
							dto.setName(annotation.getName());
							dto.setResourceGuid(annotation.getGuid());
							dto.setResourceId(annotation.getId());
							dto.setResourceName(annotation.getName());
							// Only the final path segment of the image is shown, so
							// "reg/ns/tool:1" becomes "tool:1"; an image without a slash is kept
							// whole because lastIndexOf gives -1.
							dto.setImage(annotation.getImage().substring(annotation.getImage().lastIndexOf("/")+1));
							dto.setResourceType(4);
							dto.setResourceTypeValue(messageUtil.getMessage("msg.type.annotation"));
							dto.setStatus(annotation.getStatus());
							
							// Annotation statuses 1, 0, -1 and -9 each get their own message; any
							// other code falls back to the running label.
							switch (annotation.getStatus()) {
							case 1:
								dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
								break;
							case 0:
								dto.setStatusValue(messageUtil.getMessage("msg.storage.create.error"));
								break;
							case -1:
								dto.setStatusValue(messageUtil.getMessage("msg.operationloginterceptor.2.0.ai.create.fail"));
								break;
							case -9:
								dto.setStatusValue(messageUtil.getMessage("msg.system.resource.error"));
								break;
							default:
								dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
								break;
							}
							dtoList.add(dto);
						}
					}
				}
			}
			// Descending by creation time unless dateType is 0, which sorts ascending.
			if (StringUtils.isEmpty(dateType + "") || 0 != dateType) {
				dtoList = dtoList.stream().sorted(Comparator.comparing(GetStorageResourceResponse::getCreatedAt).reversed()).collect(Collectors.toList());
			} else {
				dtoList = dtoList.stream().sorted(Comparator.comparing(GetStorageResourceResponse::getCreatedAt)).collect(Collectors.toList());
			}
			//分页
			res.setPage(currentPage);
			// Page count by ceiling division, so 23 rows at 10 per page give 2 + 1 = 3.
			res.setSize(Long.valueOf((long) dtoList.size()/pagesize + ((long) dtoList.size() % pagesize >0? 1:0)));
			res.setTotal((long) dtoList.size());
			
			// Slice bounds for the requested page, so page 3 of 23 rows at 10 per page gives 20 to
			// 30, clamped to 23.
			int fromIndex = pagesize * (currentPage-1);
			int toIndex = fromIndex + pagesize;
			if(toIndex >= dtoList.size()){
				toIndex = dtoList.size();
			}
			// A page more than one past the last page returns an empty slice, as page 5 does when
			// there are 3 pages.
			if(currentPage > res.getSize()+1) {
				fromIndex = 0; 
				toIndex = 0;
			}
			
			res.setList(dtoList.subList(fromIndex, toIndex));
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.resource.list.error"));
			return res;
		}
	}
	
	/**
	 * 获取存储基本信息
	 * 
	 * @param id
	 * @param request
	 * @throws Exception
	 */
	@RequiresPermissions(value={"user:selectstorage"})
	@RequestMapping(value = BASE_PATH + "/base/{id}", method = RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "获取存储基本信息", notes = "", response = ResultResponse.class)
	public BaseResultListResponse<StorageBaseResponse> getBaseStorage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception{
		// Builds the single-row detail view of a storage: owner, organization and team, free flag,
		// state label, unit price, usage, allocatable capacity, running time and bind flag. Owner
		// and organization fields are read inside their own try blocks, so broken links leave them
		// unset instead of failing. Unlike listStorage, a failure here is rethrown, which rolls
		// the transaction back under rollbackFor.
		BaseResultListResponse<StorageBaseResponse> res = new BaseResultListResponse<>();
		res.setCode(1);
		request.setAttribute("result","false");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			// Uses the storage's own domain rather than the request's domain attribute.
			K8sFactory k8sFactory=FactoryCollection.k8sFactory(storage.getDomain().getId());
			List<StorageBaseResponse> list = new ArrayList<>();
			StorageBaseResponse sbr = new StorageBaseResponse();
			sbr.setId(storage.getId());
			try {
				sbr.setUserName(storage.getUser().getName() + "--" + storage.getUser().getUsername());
				sbr.setUserId(storage.getUser().getId());
			} catch (Exception e) {
			}
			try {
				sbr.setOrg_name(storage.getDepartment().getOrgConfig().getOrganization().getName());
				sbr.setOrg_guid(storage.getDepartment().getOrgConfig().getOrganization().getGuid());
				sbr.setOrg_id(storage.getDepartment().getOrgConfig().getOrganization().getId());
				sbr.setFree(storage.getDepartment().getOrgConfig().getOrganization().getFree());
    			sbr.setTeam(storage.getDepartment().getName());
				sbr.setTeamGuid(storage.getDepartment().getGuid());
				sbr.setTeamId(storage.getDepartment().getId());
			} catch (Exception e) {
			}
			// A free flag whose string form counts as empty becomes 0; after that, 0 gets the
			// not-free label and every other value the free label.
			sbr.setFree(StringUtils.isEmpty(sbr.getFree()+"") ? 0 : sbr.getFree());
			if (0 == sbr.getFree()) {
				sbr.setFreeValue(messageUtil.getMessage("msg.org.not.free"));
			} else {
				sbr.setFreeValue(messageUtil.getMessage("msg.org.free"));
			}
			sbr.setCreateAt(storage.getCreatedAt());
			sbr.setGuid(storage.getGuid());
			sbr.setName(storage.getName());
			sbr.setState(storage.getStatus());
			sbr.setType(storage.getType());
			if (StringUtils.isEmpty(sbr.getState()+"")) {
				sbr.setStateValue("--");
			} else if (0 == sbr.getState()) {
				sbr.setStateValue(messageUtil.getMessage("msg.storage.requiring"));
			} else if (1 == sbr.getState()) {
				sbr.setStateValue(messageUtil.getMessage("msg.storage.normal"));
			} else if (-1 == sbr.getState()) {
				sbr.setStateValue(messageUtil.getMessage("msg.storage.apply.fail"));
			}else if (-9 == sbr.getState()) {
				sbr.setStateValue(messageUtil.getMessage("msg.system.resource.error"));
			}else if (2 == sbr.getState()) {
				sbr.setStateValue(messageUtil.getMessage("msg.modelservice.stop"));
			}
			try {
				List<Price> price = priceRepository.findByTypeAndDomainAndDeleted(4,storage.getDomain(),0);
				// Unit price comes from the first non-deleted type 4 price of the domain,
				// formatted to six decimals; with no price row get(0) throws and cost stays unset.
				sbr.setCost(new DecimalFormat("0.000000").format(price.get(0).getPrice()) + "");
			} catch (Exception e) {
			}
			// 90GB/1365.2GB
			try {
				// Same usage label as listStorage; when the volume cannot be read, the used part
				// shows 0GB.
				String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
				sbr.setUsedValue(messageUtil.getMessage("msg.engine.used") + " "
						+ SizeConverter.BTrim.convert(Long.valueOf(volumeUsed)) + "/"
						+ SizeConverter.GBTrim.convert(storage.getCapacity()));
			} catch (Exception e) {
				sbr.setUsedValue(messageUtil.getMessage("msg.engine.used") + " 0GB/"
						+ SizeConverter.GBTrim.convert(storage.getCapacity()));
			}
			// Passes the storage's own domain, so the quota rows and allocation sums are looked up
			// in that domain.
			Map<String, Object> mapjudge = judgeStorage(storage, storage.getDomain());
			sbr.setAllocatable(Double.valueOf(mapjudge.get("capacity").toString()));
			if (mapjudge.get("type") != null) {
				sbr.setNotAllocatableType(messageUtil.getMessage(mapjudge.get("type").toString()));
			}

			try {
				// Running time is shown only for states 1 and 2, measured in seconds since
				// creation.
				if (1 == storage.getStatus()
						|| 2 == storage.getStatus()) {
					Date date = new Date();
					sbr.setUsedTime(TimeUtil.duration((date.getTime() - sbr.getCreateAt().getTime()) / 1000));
				}
			} catch (Exception e) {
			}
			list.add(sbr);
			
			//是否能修改容量
			if(storageIsBind(storage)) {
				sbr.setIsBindResource(true);
			}else {
				sbr.setIsBindResource(false);
			}
			
			res.setList(list);
			res.setCode(0);
			request.setAttribute("result","true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.org.get.base.error"));
			// Rethrowing rolls back the transaction, and the message placed in res is not returned
			// to the caller.
			throw new Exception(messageUtil.getMessage("msg.org.get.base.error"));
		}
	}
	
	/**
	 * 修改存储信息
	 * 
	 * @param dto
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequiresPermissions(value = { "user:editstorage" })
	@RequestMapping(value = BASE_PATH + "/edit", method = RequestMethod.PUT)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "修改存储", notes = "")
	public ResultResponse modStorage(@RequestBody EditStorageRequest dto, HttpServletRequest request) throws Exception {
		// Renames a storage, optionally grows it by dto.getCapacity() on top of its current size,
		// and optionally replaces its password. Growth checks the bind state for type 3, the
		// balance of organizations that are not free, and judgeStorage headroom; it then closes
		// open billing records, opens a new one for paying organizations and resizes in
		// Kubernetes. No explicit save appears, so the changes rely on the entity staying managed
		// in this transaction.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:editstorage");
		try {
			if (StringUtils.isEmpty(dto.getId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.id.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(dto.getId());
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.storage");
			request.setAttribute("param", storage.getName()+"##"+storage.getGuid());
			if (StringUtils.isEmpty(dto.getName())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.name.error"));
				return res;
			}
			K8sFactory k8sFactory=FactoryCollection.k8sFactory(storage.getDomain().getId());
			// The snapshot is taken before any change, so content_details_before holds the stored
			// values, with capacity listed, the password masked and braces stripped from the map's
			// text.
			Map<String, Object> oldmap = OperatorBaseUtil.changeValueToMap(storage);
			oldmap.put("[[msg.operationloginterceptor.2.0.capacity]]", storage.getCapacity());
			oldmap.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
			request.setAttribute("content_details_before", oldmap.toString().replaceAll("\\{", "").replaceAll("\\}", ""));

			try {
				// The name must be unique among non-deleted storages of the same organization,
				// excluding this one; if the count query itself throws, the check is skipped.
				Integer count = storageRepository.countByNameAndIdNotAndDeleted(storage.getDepartment().getOrgConfig().getOrganization(), dto.getName(), dto.getId(), 0);
				if (count > 0) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.storage.isexist.error"));
					return res;
				}
			} catch (Exception e) {
			}
			storage.setName(dto.getName());
			if (!StringUtils.isEmpty(dto.getCapacity() + "")) {
				// Only a non-negative whole number passes, so 20 passes and -5 fails because the
				// pattern allows no sign.
				if(!StringUtils.match("^[0-9]\\d*$", dto.getCapacity().intValue()+"")) {
					res.setMessage(messageUtil.getMessage("msg.storage.capacity.length.error1"));
					return res;
				}
				// Zero passes validation but skips the whole expansion, leaving only the name and
				// password changes.
				if (dto.getCapacity() > 0 ) {
					// A type 3 storage held by active workloads cannot be grown; other types are
					// not checked here.
					if(storage.getType().intValue() == 3 && storageIsBind(storage)) {
						res.setMessage(messageUtil.getMessage("msg.storage.expansion.bind"));
						return res;
					}
					try {
						// For organizations that are not free, the new total at the unit price
						// must not exceed the summed balances: 100 + 50 = 150 at 0.01 costs 1.5,
						// which exceeds a balance of 1.0 and is rejected. Any exception in this
						// check, such as a missing price row, skips it.
						if(storage.getDepartment().getOrgConfig().getOrganization().getFree() != 1) {
							Double money =0D;
							List<Balance> balance = storage.getDepartment().getOrgConfig().getOrganization().getBalances();
							for(Balance b:balance) {
								money+= b.getMoney();
							}
							List<Price> price = priceRepository.findByTypeAndDomainAndDeleted(4, storage.getDomain(), 0);
							if((storage.getCapacity().intValue()+dto.getCapacity().intValue()) * price.get(0).getPrice()>money) {
								res.setCode(3);
								res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
								return res;
							}
						}
					}catch (Exception e) {
					}
					// Only the increment is compared with the headroom, so 20 left allows growth
					// by at most 20.
					Double shengyu_capacity = 0D;
					//判断存储剩余可分配容量
					Map<String,Object> mapjudge = judgeStorage(storage,storage.getDomain());
					shengyu_capacity = Double.valueOf(mapjudge.get("capacity").toString());
					if(shengyu_capacity < dto.getCapacity()) {
						res.setMessage(messageUtil.getMessage("msg.storage.capacity.length.error2"));
						return res;
					}
					// The increment is added to the existing size, so 100 plus 50 gives 150.
					storage.setCapacity(storage.getCapacity().intValue() + dto.getCapacity().intValue());
					// Open type 2 records for this storage are closed by stamping lastedAt with
					// the current time.
					List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(),2);
					for (Materials m : materials) {
						m.setLastedAt(new Date());
					}
					// Organizations that are not free get a new open type 2 record starting now;
					// free organizations are left with none open.
					if (1 != storage.getDepartment().getOrgConfig().getOrganization().getFree()) {
						Date now = new Date();
						Materials material = new Materials();
						material.setResourceId(storage.getId());
						material.setOrganization(storage.getDepartment().getOrgConfig().getOrganization());
						material.setUser(storage.getUser());
						material.setCreatedAt(now);
						material.setDepartment(storage.getDepartment());
						material.setCostTime(now);
						material.setType(2);
						material.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
						materialsRepository.save(material);
					}
					//扩容存储卷
					if(storage.getType().intValue() == 1) {
						// Type 1 storages resize their claim with a JSON Patch on the requested
						// storage size, so capacity 150 becomes "150Gi", applied to claim
						// pvc-<guid> in the namespace named by the guid.
						V1Patch patch = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\""+storage.getCapacity()+"Gi\"}]");
						logger.info("mod storage pvc=pvc-"+storage.getGuid()+" storage_id="+storage.getId());
						k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim(
								"pvc-" + storage.getGuid(),
								storage.getGuid(),
								patch,
								null, null, null, null, null);
					}else if(storage.getType().intValue() == 3) {
						// Type 3 storages go back to status 0 and hand the new total to
						// longhornService; other types change only in the database.
						storage.setStatus(0);
						longhornService.updateLonghorn(k8sFactory,storage,storage.getCapacity());
					}
				
				}
			}
			// The deployment is patched only when a password is given and differs from the decoded
			// current one; the stored value is then EncodeUtil.encodeBase64 of its UTF-8 bytes.
			if (!StringUtils.isEmpty(dto.getPwd()) && !EncodeUtil.rawInput(storage.getPassword()).equals(dto.getPwd())) {
				V1Patch patch = new V1Patch(buildPwdEnvPatch(dto.getPwd()));
				k8sFactory.appsV1Api.patchNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), patch, null, null, null, null, null);
				storage.setPassword(EncodeUtil.encodeBase64(dto.getPwd().getBytes(StandardCharsets.UTF_8)));

			}
			
			// After-snapshot built the same way as the before-snapshot, with the password masked.
			Map<String, Object> newmap = OperatorBaseUtil.changeValueToMap(storage);
			newmap.put("[[msg.operationloginterceptor.2.0.capacity]]", storage.getCapacity());
			newmap.put("[[msg.operationloginterceptor.2.0.pwd]]", "******");
			request.setAttribute("content_details_after", newmap.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("result", "true");
			res.setCode(0);
			// The updater comes from the username attribute; if that attribute is absent, toString
			// throws, the exception is swallowed, and updatedAt and updater stay unchanged.
			try {
				String username = request.getAttribute("username").toString();
				storage.setUpdatedAt(new Date());
				storage.setUpdater(StringUtils.isEmpty(username) ? null : username);
			} catch (Exception e) {
			}
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.update.error"));
			// Rethrown so the transaction rolls back the rename and billing records; Kubernetes
			// patches already sent are not undone by the rollback.
			throw new Exception(messageUtil.getMessage("msg.storage.update.error"));
		}
	}
	
	/**
	 * Builds a one-operation JSON Patch that replaces the whole env list of the first container
	 * with SSH_PWD set to the plain password and ADMIN_PWD set to the lowercased
	 * EncodeUtil.encodeHex of HashUtil.md5 of it. The output has the shape
	 * [{"op":"replace","path":"/spec/template/spec/containers/0/env","value":[{"name":"SSH_PWD",...},{"name":"ADMIN_PWD",...}]}].
	 * Any other variables on that container are dropped by the replace, and changing the pod
	 * template makes the deployment roll out new pods.
	 */
	private static String buildPwdEnvPatch(String pwd) throws Exception {
		// Constructed with true so keys keep insertion order in the JSON output.
		com.alibaba.fastjson.JSONObject ssh = new com.alibaba.fastjson.JSONObject(true);
		ssh.put("name", "SSH_PWD");
		ssh.put("value", pwd);
		com.alibaba.fastjson.JSONObject admin = new com.alibaba.fastjson.JSONObject(true);
		admin.put("name", "ADMIN_PWD");
		admin.put("value", EncodeUtil.encodeHex(HashUtil.md5(pwd)).toLowerCase());
		com.alibaba.fastjson.JSONArray env = new com.alibaba.fastjson.JSONArray();
		env.add(ssh);
		env.add(admin);
		com.alibaba.fastjson.JSONObject op = new com.alibaba.fastjson.JSONObject(true);
		op.put("op", "replace");
		op.put("path", "/spec/template/spec/containers/0/env");
		op.put("value", env);
		com.alibaba.fastjson.JSONArray ops = new com.alibaba.fastjson.JSONArray();
		ops.add(op);
		return ops.toJSONString();
	}

	/**
	 * Reports whether any workload in an active state holds the storage, checking development
	 * resources, then job versions, then services, then projects, and stopping at the first hit.
	 * Active means resource status -6, 1, 2, 4, 5 or 6; job version status 0 or 1; a service whose
	 * current record is 1 or 2; or project status 1. Null or empty collections count as unbound.
	 */
	public Boolean storageIsBind(Storage storage){
		boolean bind = false;
		// 是否绑定开发环境
		if (storage.getResources() != null && storage.getResources().size()>0) {
			for (Resource resource : storage.getResources()) {
				if (resource.getStatus() == -6 || resource.getStatus() == 1 || resource.getStatus() == 2
						|| resource.getStatus() == 4 || resource.getStatus() == 5 || resource.getStatus() == 6) {
					bind = true;
					break;
				}
			}
		}
		// 是否绑定模型训练
		if (!bind && storage.getJobVersions() != null && storage.getJobVersions().size() > 0) {
			for (JobVersion job : storage.getJobVersions()) {
				if (job.getStatus() == 0 || job.getStatus() == 1) {
					bind = true;
					break;
				}
			}
		}
		// 是否绑定模型服务
		if (!bind && storage.getServices() != null && storage.getServices().size() > 0) {
			for (Service svc : storage.getServices()) {
				// A service is judged by its current deploy record, not by fields of its own.
				if (svc.getCurrent().getStatus() == 1 || svc.getCurrent().getStatus() == 2) {
					bind = true;
					break;
				}
			}
		}

		// 项目是否绑定
		if (!bind && storage.getMLabProjects() != null && storage.getMLabProjects().size() > 0) {
			for (MLabProject pro : storage.getMLabProjects()) {
				if (pro.getStatus() == 1) {
					bind = true;
					break;
				}
			}
		}
		return bind;
	}
	
	
	/**
	 * 删除存储
	 * 
	 * @param id
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequiresPermissions(value = { "user:deletestorage" })
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "删除存储服务", notes = "", response = ResultResponse.class)
	public ResultResponse delStorage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		// Soft-deletes one storage: it detaches the linked resources, services and job versions,
		// sets deleted to 1, closes open type 2 records and deletes the Kubernetes namespace named
		// by the guid. A namespace failure is logged without aborting, so the database side still
		// commits; any other failure is rethrown and rolls everything back.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deletestorage");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.id.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.storage");
			request.setAttribute("param", storage.getName()+"##"+storage.getGuid());
			// Each collection is cleared inside its own try so that one failure does not block the
			// others.
			try {
				// 存储级联资源
				storage.setResources(null);
			} catch (Exception e) {
			}
			try {
				// 存储级联模型服务
				storage.setServices(null);
			} catch (Exception e) {
			}
			try {
				// 存储级联模型训练
				storage.setJobVersions(null);
			} catch (Exception e) {
			}
			K8sFactory k8sFactory=FactoryCollection.k8sFactory(storage.getDomain().getId());
			//通过token获取用户信息
			MgrUser mgrUser = mgrUserRepository.findOneByToken(request.getHeader("token"));
			storage.setUpdatedAt(new Date());
			storage.setUpdater(null == mgrUser ? null : mgrUser.getName());
			storage.setDeleted(1);
			// Open type 2 records for this storage get lastedAt set to now, as in expansion.
			List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(),2);
			for (Materials m : materials) {
				m.setLastedAt(new Date());
			}
			//删除问题不影响系统释放存储，异常给出
			try {
				logger.info("delete storage id="+storage.getId());
				k8sFactory.deleteNamespace(storage.getGuid());
			} catch (Exception e) {
				logger.error("delete Storage [guid=" + storage.getGuid() + " name=" + storage.getName() + "] "
						+ e.getMessage());
				LogUtil.exception(logger, e);
			}
			// The log map puts the organization's guid and name under the department keys.
			Map<String, Object> map = OperatorBaseUtil.changeValueToMap(storage);
			if (storage.getDepartment() != null) {
				map.put("[[msg.operationloginterceptor.2.0.dep.guid]]",storage.getDepartment().getOrgConfig().getOrganization().getGuid());
				map.put("[[msg.operationloginterceptor.2.0.dep.name]]",storage.getDepartment().getOrgConfig().getOrganization().getName());
			}
			request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			res.setCode(0);
			request.setAttribute("result", "true");
			try {
				String username = request.getAttribute("username").toString();
				storage.setUpdatedAt(new Date());
				storage.setUpdater(StringUtils.isEmpty(username) ? null : username);
			} catch (Exception e) {
			}
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.del.error"));
			throw new Exception(messageUtil.getMessage("msg.storage.del.error"));
		}
	}
	
	/**
	 * Soft-deletes several storages with the same steps as delStorage, skipping ids that do not
	 * exist; here the updater comes only from the username attribute. Missing ids are removed from
	 * the request list afterwards, and the remaining names and guids go into a single log entry.
	 * Any failure outside the per-namespace deletion aborts the batch and rolls all of it back.
	 */
	@RequiresPermissions(value={"user:deletestorage"})
	@RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "批量删除存储服务", notes = "", response = ResultResponse.class)
	public BatchDeleteResultResponse delStorages(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception{
		BatchDeleteResultResponse res = new BatchDeleteResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deletestorage");
		//删除失败的ID
		List<Long> error_id = new ArrayList<Long>();
		List<Map<String,Object>> details = new ArrayList<Map<String,Object>>();
		List<String> names = new ArrayList<>();
		try {
			List<String> list_guid = new ArrayList<String>();
			// A missing storage is recorded in error_id and contributes nothing to the log.
			for(Long id : ids) {
				Storage storage = storageRepository.findOne(id);
				if (null == storage) {
					error_id.add(id);
					continue;
				}
				list_guid.add(storage.getGuid());
				try {
					String username = request.getAttribute("username").toString();
					storage.setUpdatedAt(new Date());
					storage.setUpdater(StringUtils.isEmpty(username) ? null : username);
				} catch (Exception e) {
				}
				try {
					//存储级联资源
					storage.setResources(null);
				} catch (Exception e) {
				}
				try {
					//存储级联模型服务
					storage.setServices(null);
				} catch (Exception e) {
				}
				try {
					//存储级联模型训练
					storage.setJobVersions(null);
				} catch (Exception e) {
				}
				K8sFactory k8sFactory=FactoryCollection.k8sFactory(storage.getDomain().getId());
				storage.setDeleted(1);
				List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
				for (Materials m : materials) {
					m.setLastedAt(new Date());
				}
				//删除问题不影响系统释放存储，异常给出
				try {
					logger.info("delete storage id="+storage.getId());
					k8sFactory.deleteNamespace(storage.getGuid());
				}catch (Exception e) {
					logger.error("delete Storage [guid=" + storage.getGuid() + " name=" + storage.getName() + "] "
							+ e.getMessage());
					LogUtil.exception(logger, e);
				}
				
				Map<String, Object> map = OperatorBaseUtil.changeValueToMap(storage);
				if (storage.getDepartment() != null) {
					map.put("[[msg.operationloginterceptor.2.0.dep.guid]]",storage.getDepartment().getGuid());
					map.put("[[msg.operationloginterceptor.2.0.dep.name]]",storage.getDepartment().getName());
				}
				details.add(map);
				names.add(storage.getName());
			}
			//从ids中移除删除失败的id
			for(int i = ids.size()-1; i >= 0; i--) {
				// Walking backwards keeps the unvisited indexes stable during removal; i is an
				// int, so remove(int) drops by position rather than by matching a Long value.
				if(error_id.contains(ids.get(i))) {
					ids.remove(i);
				}
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.storage");
			// param joins the text forms of the two lists, such as [a, b]##[g1, g2].
			request.setAttribute("param", names + "##" + list_guid);
			// Strips the outer brackets from the list's text, leaving the maps separated by
			// commas; an empty batch gives an empty string.
			request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length()-1));
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.storage.del.error"));
			throw new Exception(messageUtil.getMessage("msg.storage.del.error"));
		}
	}


	/**
	 * 管理存储服务
	 *
	 */
	@RequiresPermissions(value={"user:managestorage"})
	@RequestMapping(value = BASE_PATH + "/manage/{id}", method = RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "管理存储服务", notes = "", response = ResultResponse.class)
	@ApiImplicitParams({@ApiImplicitParam(name = "id", value = "存储id", required = true, dataType = "Long") })
	public ResultResponse manageStorage(@PathVariable("id") Long id, HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Writes the storage explorer page directly to the servlet response, filling the template
		// with the domain's service address, the storage web port, the user admin and the decoded
		// password. The page is what gets printed to the writer, not the returned ResultResponse.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		PrintWriter out = null;
		try {
		if (StringUtils.isEmpty(id + "")) {
			res.setCode(3);
			res.setMessage(messageUtil.getMessage("msg.storage.id.error"));
			return res;
		}
		Storage storage = storageRepository.findOne(id);
		if (null == storage) {
			res.setCode(3);
			res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
			return res;
		}
		
		String master="";
		// Same host lookup as getSSHinfo: the last ai.service.address value wins, and the host is
		// empty when none exists.
		for(DomainConfigValue val : storage.getDomain().getDomainConfigValues()) {
			if("ai.service.address".equals(val.getKey().getName())) {
				master=val.getValue();
			}
		}
		
		out = response.getWriter();
		// replaceAll reads its first argument as a regex, which does not affect these markers,
		// while the password goes through replace so characters such as $ or \ in it are inserted
		// literally instead of being treated as group references.
		String content = explorerurl.replaceAll("##HOST##", master)
				.replaceAll("##PORT##", storage.getWebPort()).replaceAll("##USER##", "admin")
				.replace("##PWD##", EncodeUtil.rawInput(storage.getPassword()));
		out.println(content);
		}catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.storage.del.error"));
			return res;
		}finally {
			// The finally block also closes the writer after the error path, whenever the writer
			// was obtained.
			if(null != out) {
				out.close();
			}
		}
		return res;
	}

	/**
	 * 共享存储服务
	 *
	 */
	@RequiresPermissions(value={"user:sharestorage"})
	@RequestMapping(value = BASE_PATH + "/share", method = RequestMethod.PUT)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "共享存储服务", notes = "", response = ResultResponse.class)
	@ApiImplicitParams({ @ApiImplicitParam(name = "id", value = "存储id", required = true, dataType = "Long") })
	public @ResponseBody ResultResponse share(@Valid @RequestBody ShareStorageRequest req, BindingResult result,HttpServletRequest request){
		// Replaces a storage's department sharing: it records the old entries for the log, removes
		// every StorageDept row of the storage, then attaches one row for each requested
		// department that exists and has an rw value. shared ends as 1 only when at least one row
		// was attached. Validation errors and failures report code 1 and nothing is rethrown.
		request.setAttribute("menu", "user:sharestorage");
		RequestContext context = new RequestContext(request);
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		if (result.hasErrors()) {
			// Only the first binding error is reported, with its default message used as a message
			// key.
			res.setMessage(context.getMessage(((ObjectError) result.getAllErrors().get(0)).getDefaultMessage()));
			return res;
		}
		try {
			Storage storage = storageRepository.findOne(req.getId());
			if (null == storage) {
				res.setCode(3);
				res.setMessage(context.getMessage("msg.storage.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.share.storage");
			request.setAttribute("param", storage.getName()+"##"+storage.getGuid());
			String username = "";
			try {
				username = request.getAttribute("username").toString();
			}catch (Exception e) {
			}
			//移除存量的部门共享配置
			List<StorageDept> oldstdept = storageDeptRepository.findByStorageId(storage.getId());
			List<Map<String,String>> oldNameList = new ArrayList<Map<String,String>>();
			List<Map<String,String>> newNameList = new ArrayList<Map<String,String>>();
			// Old entries map rw 0 to the rw.1 label key and rw 1 to rw.2; an entry whose rw
			// counts as empty is left out of the log.
			if (oldstdept != null && !oldstdept.isEmpty()) {
				for (StorageDept s_dept : oldstdept) {
					Map<String,String> map = new HashMap<>();
					map.put("[[msg.operationloginterceptor.2.0.dept.name]]", s_dept.getDepartment().getName());
					if(null!= s_dept && StringUtils.isEmpty(s_dept.getRw()+"")) {
						continue;
					}else if (s_dept != null && (s_dept == null || 0 == s_dept.getRw())) {
						map.put("[[msg.operationloginterceptor.2.0.rw]]", "[[msg.operationloginterceptor.2.0.rw.1]]");
					} else if (s_dept != null && 1 == s_dept.getRw()) {
						map.put("[[msg.operationloginterceptor.2.0.rw]]", "[[msg.operationloginterceptor.2.0.rw.2]]");
					}
					oldNameList.add(map);
				}
			}
			// Existing rows are removed before the new ones are attached, so a null or empty
			// authlist unshares the storage entirely.
			storageDeptRepository.removeByStorageId(storage.getId());
			//需要添加新共享配置
			List<StorageDept> list = new ArrayList<>();
			// Reset first and raised to 1 by the first accepted department.
			storage.setShared(0);
			if (null != req.getAuthlist()) {
				for (StorageAuthRequest auth : req.getAuthlist()) {
					StorageDept dept = new StorageDept();
					OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(auth.getId());
					if (null != dep) {
						// Departments that do not exist, or that come without an rw value, are
						// skipped without a message.
						if(!StringUtils.isEmpty(auth.getRw()+"")){
							storage.setShared(1);
							dept.setDepartment(dep);
							dept.setRw(auth.getRw());
							dept.setStorage(storage);
							dept.setCreatedAt(new Date());
							dept.setCreator(username);
							dept.setUpdatedAt(new Date());
							dept.setUpdater(username);
							// New rows are attached through the storage's own StorageDepts
							// collection, and their log entries use the same rw-to-label mapping
							// as the old ones.
							storage.getStorageDepts().add(dept);
							Map<String,String> map = new HashMap<>();
							map.put("[[msg.operationloginterceptor.2.0.dept.name]]", dep.getName());
							if (auth.getRw() == 0) {
								map.put("[[msg.operationloginterceptor.2.0.rw]]", "[[msg.operationloginterceptor.2.0.rw.1]]");
							} else if (auth.getRw() == 1) {
								map.put("[[msg.operationloginterceptor.2.0.rw]]", "[[msg.operationloginterceptor.2.0.rw.2]]");
							}
							newNameList.add(map);
						}
					}
				}
			}
			request.setAttribute("result", "true");
			request.setAttribute("content_details_before", oldNameList);
			request.setAttribute("content_details_after", newNameList);
			storageDeptRepository.save(list);
			res.setCode(0);
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(context.getMessage("msg.storage.share.error"));
		}
		return res;
	}

	/**
	 * 修改密码
	 *
	 */
	@RequiresPermissions(value={"user:resetstoragepwd"})
	@RequestMapping(value = BASE_PATH+"/pwd/{id}", method = RequestMethod.PUT)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "修改存储密码", notes = "", response = ResultResponse.class)
	@ApiImplicitParams({
		@ApiImplicitParam(name = "id", value = "存储id", required = true, dataType = "Long") })
	public @ResponseBody ResultResponse pwd(@PathVariable("id") Long id,@Valid @RequestBody ResetStoragePwdRequest req, BindingResult result, HttpServletRequest request){
		// Sets a new storage password. The deployment env is patched only when the new password
		// differs from the decoded current one, but the encoded form is stored and saved on every
		// successful call. Both log snapshots are masked, and failures report code 1 without
		// rethrowing.
		request.setAttribute("menu", "user:resetstoragepwd");
		RequestContext context = new RequestContext(request);
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		if (result.hasErrors()) {
			res.setCode(3);
			res.setMessage(context.getMessage(((ObjectError) result.getAllErrors().get(0)).getDefaultMessage()));
			return res;
		}
		try {
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(context.getMessage("msg.storage.exist.error"));
				return res;
			}

			K8sFactory k8sFactory=FactoryCollection.k8sFactory(storage.getDomain().getId());
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.storage.pwd");
			request.setAttribute("param", storage.getName()+"##"+storage.getGuid());
			String username = "";
			try {
				username = request.getAttribute("username").toString();
			}catch (Exception e) {
			}
			// Comparing decoded values skips the patch, and the pod rollout it would trigger, when
			// the password is unchanged.
			if (!EncodeUtil.rawInput(storage.getPassword()).equals(req.getPassword())) {
				V1Patch patch = new V1Patch(buildPwdEnvPatch(req.getPassword()));
				k8sFactory.appsV1Api.patchNamespacedDeployment("deploy-storage", storage.getGuid(), patch, null, null, null, null, null);
			}
			// 操作日志中不记录明文密码
			request.setAttribute("content_details_before", "******");
			request.setAttribute("content_details_after", "******");
			storage.setPassword(EncodeUtil.encodeBase64(req.getPassword().getBytes(StandardCharsets.UTF_8)));
			storage.setUpdatedAt(new Date());
			storage.setUpdater(username);
			request.setAttribute("result", "true");
			// An explicit save, while the other mutating handlers rely on the managed entity.
			storageRepository.save(storage);
			res.setCode(0);
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(context.getMessage("msg.storage.del.error"));
		}
		return res;
	}
	
	/**
	 * Pages the expansion records of one storage, newest first, showing the before and after
	 * capacity in GB with a state label.
	 */
	@RequiresPermissions(value={"user:selectstorage"})
	@RequestMapping(value=BASE_PATH+"/expansion",method=RequestMethod.GET)
	@Transactional(value="transactionManager",rollbackFor=Exception.class)
	@ApiOperation(value = "获取当前块存储记录", notes = "")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long"),
		@ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
		@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
	})
	public ResultListResponse<ListStorageExpansionResponse> listResourceExpansion(@RequestParam(required = true) Long id,
			@RequestParam(required = true, defaultValue = "1") Integer currentPage,
			@RequestParam(required = false, defaultValue = "10") Integer pagesize,HttpServletRequest request){
		ResultListResponse<ListStorageExpansionResponse> res = new ResultListResponse<>();
		try{
			if(StringUtils.isEmpty(id+"")){
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(id);
			if(null == storage){
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.storage.exist.error"));
				return res;
			}
			//排序方式
			Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
			if(currentPage < 1 ) currentPage = 1;
			Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
			Specification<StorageExpansion> spec = new Specification<StorageExpansion>() {
				@Override
				public Predicate toPredicate(Root<StorageExpansion> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
					List<Predicate> lstPredicates = new ArrayList<Predicate>();
					//当前存储下的扩容记录
					lstPredicates.add(cb.equal(root.get("storage").get("id"), id));
					Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
					// Only the storage id restricts the query; as in listStorage, the predicate is
					// installed through query.where and null is returned.
					query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
					return null;
				}
			};
			Page<StorageExpansion> list = storageExpansionRepository.findAll(spec, pageable);
			Long total = list.getTotalElements();
			for(StorageExpansion expansion:list.getContent()){
				ListStorageExpansionResponse dto = new ListStorageExpansionResponse();
				dto.setId(expansion.getId());
				dto.setAfter(expansion.getAfterCapacity()+"GB");
				dto.setBefore(expansion.getBeforeCapacity()+"GB");
				dto.setState(expansion.getState());
				// State 1 is success and -1 failure; other states leave the label unset.
				if(expansion.getState() == 1) dto.setStateZh_cn(messageUtil.getMessage("msg.storage.expansion.success"));
				else if(expansion.getState() == -1) dto.setStateZh_cn(messageUtil.getMessage("msg.storage.expansion.fail"));
				dto.setCreatedAt(expansion.getCreatedAt());
				res.getList().add(dto);
			}
			res.setPage(currentPage);
			// Page count by ceiling division, so 21 records at 10 per page give 3 pages.
			res.setSize(Long.valueOf(total/pagesize+((total%pagesize)>0?1:0)));
			res.setTotal(total);
			res.setCode(0);
		}catch(Exception e){
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.resource.expansion.get.error"));
		}
		return res;		
	}
	

	
	/**
	 * 重启存储
	 *
	 * @param id
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@RequiresPermissions(value = { "user:selectstorage" })
	@RequestMapping(value = BASE_PATH + "/restart/{id}", method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "重启存储", notes = "v3.6新增接口")
	@ApiImplicitParams({@ApiImplicitParam(name = "id", value = "存储id", paramType = "path", required = true, dataType = "Long")})
	public ResultResponse restartStorage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		// Restarts a storage by deleting its pods so that the deployment recreates them, and
		// refuses when the deployment is scaled to zero. Status is set to 0, and failures are
		// rethrown, rolling the transaction back.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:selectstorage");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
				return res;
			}
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
				return res;
			}

			request.setAttribute("content", "msg.operationloginterceptor.2.0.storage.restart");
			request.setAttribute("param", storage.getName() + "##" + storage.getGuid());
			K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
			// Replicas of 0 or less mean the storage is stopped, and deleting its pods would bring
			// nothing back.
			V1Deployment dep=k8sFactory.appsV1Api.readNamespacedDeployment("deploy-storage", storage.getGuid(), null);
			if (dep.getSpec().getReplicas()<=0) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.replicas.is.zero"));
				return res;
			}
			k8sFactory.deletePods(storage.getGuid());
			storage.setStatus(0);
			request.setAttribute("result", "true");
			res.setCode(0);
			try {
				String username = request.getAttribute("username").toString();
				storage.setUpdatedAt(new Date());
				storage.setUpdater(StringUtils.isEmpty(username) ? null : username);
			} catch (Exception e) {
			}
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));
			throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
		}
	}

	/**
	 * 启动存储
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RequiresPermissions(value = { "user:selectstorage" })
	@RequestMapping(value = BASE_PATH + "/start/{id}", method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "启动存储", notes = "v3.6新增接口")
	@ApiImplicitParams({@ApiImplicitParam(name = "id", value = "存储id", paramType = "path", required = true, dataType = "Long")})
	public ResultResponse startStorage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		// Starts a storage by scaling deploy-storage to one replica and setting status 0; unlike
		// restart it does not read the current replica count, and it leaves the updater fields
		// untouched.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:selectstorage");
		try {
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.storage.start");
			request.setAttribute("param", storage.getName() + "##" + storage.getGuid());
			K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
			
			k8sFactory.editDeploymentReplicas("deploy-storage",storage.getGuid(), 1);
			storage.setStatus(0);
			request.setAttribute("result", "true");
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));
			throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
		}
	}

	/**
	 * 停止存储
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@RequiresPermissions(value = { "user:selectstorage" })
	@RequestMapping(value = BASE_PATH + "/stop/{id}", method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "停止存储", notes = "v3.6新增接口")
	@ApiImplicitParams({@ApiImplicitParam(name = "id", value = "存储id", paramType = "path", required = true, dataType = "Long")})
	public ResultResponse stopStorage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		// Stops a storage by scaling deploy-storage to zero and deleting its pods, then sets
		// status 2, which the list and detail views label as stopped. Failures are rethrown so the
		// status change rolls back.
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:selectstorage");
		try {
			Storage storage = storageRepository.findOne(id);
			if (null == storage) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.not.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.storage.stop");
			request.setAttribute("param", storage.getName() + "##" + storage.getGuid());
			K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
			k8sFactory.editDeploymentReplicas("deploy-storage",storage.getGuid(), 0);
			// Pods are deleted right after scaling down rather than left for the deployment to
			// remove.
			k8sFactory.deletePods(storage.getGuid());
			storage.setStatus(2);
			request.setAttribute("result", "true");
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.resource.recovery.error"));
			throw new Exception(messageUtil.getMessage("msg.resource.recovery.error"));
		}
	}
}
