/*
 * Serves the finance view of consumption records through three routes: a paged, filtered JSON
 * listing of Payment rows with a money total, a streamed .xlsx export of the same kind of records,
 * and a list of billing modes read from a message property. The listing and the export each build
 * a JPA Specification from request parameters and pass it to PaymentRepository. The listing also
 * reuses that Specification in queryMemberDonateSumRank to sum money over every matching row, not
 * just the current page. Each Payment row becomes display text in two ways: its type code picks
 * which repository resolves the resource its material points at, and its price package and
 * packageType are formatted. Labels come from MessageUtil keys, so their wording depends on the
 * loaded message bundle.
 */
package com.lannetra.server.controller;

import com.google.common.collect.Lists;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.GetPaymentsModeResponse;
import com.lannetra.server.model.response.ListPaymentsResponse;
import com.lannetra.server.model.response.PaymentResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 消费记录
 */
@RestController
@Api(description = "财务管理-消费记录接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PaymentsController extends BaseController {
    /**
     * Logger passed to LogUtil.exception in each handler's catch block, so a failure is logged
     * before a code 1 response or a rethrown exception.
     */
    private static final Logger logger = Logger.getLogger(PaymentsController.class);

    /**
     * Path prefix shared by the /required, /excel and /mode routes below.
     */
    public static final String BASE_PATH = "/v1.1/mgr/payment";
    public static final String BASE_OAPI_PATH = "/oapi/v1.1/mgr/autopay";

    /**
     * Reads Payment rows through Specifications: paged with findAll in both listing and export,
     * and counted with count to size the export loop.
     */
    @Autowired
    private PaymentRepository paymentRepository;
    /**
     * Resolves entities for payment types 0 and 5: by search text in the listing filter, by id
     * when a listing row is built, and in bulk for the export cache.
     */
    @Autowired
    private ResourceRepository resourceRepository;
    /**
     * Finds jobs by name or guid for search, and by domain when the export collects job versions.
     */
    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private StorageRepository storageRepository;
    /**
     * Used only by the export, to find the caller by the token header when the request carries no
     * username attribute.
     */
    @Autowired
    private MgrUserRepository mgrUserRepository;
    /**
     * Rows of payment types 1 and 4 are resolved to names and guids through job versions, so their
     * resourceId is looked up here rather than in jobRepository.
     */
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private AnnotationRepository annotationRepository;
    /**
     * Supplies every localized label, cost-type text and error message by key.
     */
    @Autowired
    private MessageUtil messageUtil;
	/**
	 * Needed because the money total is a Criteria aggregate query, which the repository's
	 * Specification methods do not return.
	 */
	@PersistenceContext
    private EntityManager entityManager;

    /**
     * Sums the money column over all Payment rows matched by spec and returns the result as
     * tuples; listPaymentsRequired uses it for the total shown with the page. The spec's
     * toPredicate sets the WHERE clause on cq itself and returns null, so its return value is not
     * used here. With no GROUP BY the result holds one tuple, and SUM over zero matching rows
     * leaves a null value in it.
     */
    public List<Tuple> queryMemberDonateSumRank(Specification<Payment> spec){
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> cq = cb.createTupleQuery();
        //Select
        Root<Payment> root = cq.from(Payment.class);
        //Where
        spec.toPredicate(root, cq, cb);
        // Casting money to Double fixes the aggregate's Java type, so the caller can pass it
        // straight to DecimalFormat.
        Expression<Double> sum = cb.sum(root.get("money").as(Double.class));
        cq.select(cb.tuple(sum))
                .orderBy(cb.desc(sum));
        // No max result is set, so setFirstResult(0) leaves every row of the aggregate in the
        // returned list.
        return entityManager.createQuery(cq)
                .setFirstResult(0)
                .getResultList();
    }


    /**
     * Returns one page of payments for the caller's domain, newest first, filtered by payment
     * type, billing kind, package type, date range and free-text search, plus the money total over
     * all matching rows. The domain comes from the "domain" request attribute, not from a
     * parameter. Any exception ends in code 1 with a localized message instead of propagating;
     * code 0 means list, page, size, total and money are filled.
     */
    @RequiresPermissions("user:selectpayments")
    @RequestMapping(value = BASE_PATH + "/required", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "消费记录按需列表", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
               @ApiImplicitParam(name = "resourceType", value = "０表示开发环境，１表示模型训练,2表示磁盘,3表示训练模型,,4表示模型训练分布式，5表示开发环境分布式", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "paymentType", value = "０预付费，１表示后付费", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "consumptionType", value = "0:包年,1:包月,2:按量,3包年差额，4包月差额，5按量差额，6包周,7包周差额，８续年，９续月，１０续周，１１续年差额，１２续月差额，１３续周差额", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "startTime", value = "开始时间", required = false, dataType = "String"),
               @ApiImplicitParam(name = "endTime", value = "结束时间", required = false, dataType = "String"),
               @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
               @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public PaymentResultListResponse<ListPaymentsResponse> listPaymentsRequired(@RequestParam(required = false) final String search,
                                                                               @RequestParam(required = false) final Integer resourceType,
                                                         @RequestParam(required = false) final Integer paymentType,
                                                         @RequestParam(required = false) final Integer consumptionType,
                                                         @RequestParam(required = false) final String startTime,
                                                         @RequestParam(required = false) final String endTime,
                                                         @RequestParam(required = true, defaultValue = "1") Integer currentPage, @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                         HttpServletRequest request) {
        // Created before the try so the catch block can return the same object with code 1.
        PaymentResultListResponse<ListPaymentsResponse> res = new PaymentResultListResponse<>();
        try {
            //排序
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            //分页
            if (currentPage < 1) {
                // A page below 1 is raised to 1 so the zero-based index computed next is never
                // negative.
                currentPage = 1;
            }
            // Spring pages start at 0: currentPage 3 with pagesize 10 gives index 2, which holds
            // rows 21 to 30 in createdAt descending order.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Domain d= new Domain();
            int domain=-1;
            try {
                domain =  Integer.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            d.setId(Long.valueOf(domain+""));
            //条件
            Specification<Payment> spec = new Specification<Payment>() {
                // toPredicate runs again for each query built from spec: the page fetch, any count
                // query Spring Data issues for the Page, and the sum in queryMemberDonateSumRank.
                // The search branch therefore repeats its repository lookups on each run. All
                // conditions go straight into query.where and null is returned; both callers keep
                // the WHERE set here.
                @Override
                public Predicate toPredicate(Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    Domain d= new Domain();
                    int domain=-1;
                    try {
                        // The domain is read again from the request attribute inside this
                        // anonymous class; a missing or non-numeric value throws, the exception is
                        // swallowed, and the filter uses id -1.
                        domain =  Integer.valueOf(request.getAttribute("domain").toString());
                    }catch (Exception e){

                    }
                    // Only the id is set on this Domain, and the material.domain equality below
                    // compares against that id.
                    d.setId(Long.valueOf(domain + ""));
                    if (!StringUtils.isEmpty(resourceType+"")) {
                        // resourceType selects one payment type code, as the parameter doc lists:
                        // 0 development environment, 1 training, 2 disk, 3 trained model, 4
                        // distributed training, 5 distributed development environment.
                        lstPredicates.add(cb.equal(root.get("type"), resourceType));
                    }
                   // With search text, this block collects alternatives and ORs them. Entities
                   // whose name or guid contains the trimmed text are matched to payments by
                   // material.resourceId paired with a type code, and trade number, money as text,
                   // organization name and username are matched directly. For example, the search
                   // " abc " becomes the pattern %abc%.
                   if(!StringUtils.isEmpty(search)) {
                       List<Predicate> p_list = new ArrayList<>();
                      //开发环境
                       if(StringUtils.isEmpty(resourceType+"")||0==resourceType||5==resourceType){
                           // The lookup is limited to d, so only resources in the caller's domain
                           // feed the OR list.
                           List<Resource> resources=resourceRepository.findByNameLikeOrGuidLikeAndDomain("%" + search.trim() + "%", "%" + search.trim() + "%",d);
                           if(null!=resources){
                               for(Resource r:resources) {
                                   // When both branches apply, one resource produces two
                                   // conditions, one for type 0 and one for type 5, since the same
                                   // resource id can back either payment type.
                                   if(StringUtils.isEmpty(resourceType+"")||0==resourceType) {
                                       p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), r.getId()), cb.equal(root.get("type"), 0)));
                                   }
                                   if(StringUtils.isEmpty(resourceType+"")|| 5==resourceType) {
                                       p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), r.getId()), cb.equal(root.get("type"), 5)));
                                   }
                                }
                           }
                       }
                        /// 模型训练
                       if(StringUtils.isEmpty(resourceType+"")||1==resourceType||4==resourceType){
                           // Ids from this job lookup are paired with type 1 and type 4
                           // conditions.
                           List<Job> jobs=jobRepository.findByNameLikeOrGuidLikeAndDomain("%" + search.trim() + "%", "%" + search.trim() + "%",d);
                           if(null!=jobs){
                               for(Job j:jobs) {
                                   if (StringUtils.isEmpty(resourceType+"")||1==resourceType)
                                       p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), j.getId()), cb.equal(root.get("type"), 1)));
                                   if(StringUtils.isEmpty(resourceType+"") || 4==resourceType)
                                       p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), j.getId()), cb.equal(root.get("type"), 4)));
                               }
                           }
                       }
                       /// 训练模型
                       if(StringUtils.isEmpty(resourceType+"")||3==resourceType){
                           // Each matching service becomes a type 3 condition on resourceId.
                           List<Service> services=serviceRepository.findByNameLikeOrGuidLikeAndDomain("%" + search.trim() + "%", "%" + search.trim() + "%",d);
                           if(null!=services){
                               for(Service s:services) {
                                   p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), s.getId()), cb.equal(root.get("type"), 3)));
                               }
                           }
                       }
                       /// 磁盘
                       if(StringUtils.isEmpty(resourceType+"")||2==resourceType){
                           // Each matching storage becomes a type 2 condition on resourceId.
                           List<Storage> storages=storageRepository.findByNameLikeOrGuidLikeAndDomain("%" +search.trim()+ "%", "%" +search.trim() + "%",d);
                           if(null!=storages){
                               for(Storage s:storages) {
                                   p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), s.getId()), cb.equal(root.get("type"), 2)));
                               }
                           }
                       }
                       // Experiments become type 6 conditions; type 6 is not in the parameter doc
                       // but is filtered and displayed the same way as the others.
                       if(StringUtils.isEmpty(resourceType+"")||6==resourceType){
                           List<Experiment> experiments=experimentRepository.findByNameLikeOrGuidLikeAndDomain("%" +search.trim()+ "%", "%" +search.trim() + "%",d);
                           if(null!=experiments){
                               for(Experiment s:experiments) {
                                   p_list.add(cb.and(cb.equal(root.get("material").get("resourceId"), s.getId()), cb.equal(root.get("type"), 6)));
                               }
                           }
                       }
                       // These four text matches are always part of the OR, so a search can hit
                       // payments that have no matching named entity at all.
                       p_list.add(cb.like(root.get("tradeNo"), "%" + search.trim() + "%"));
                       // Money is cast to a string for LIKE, so a search for "1.5" matches any
                       // amount whose text contains it; the exact text depends on the database's
                       // number-to-string conversion.
                       p_list.add(cb.like(root.get("money").as(String.class), "%" +search.trim()+ "%"));
                       p_list.add(cb.like(root.get("material").get("organization").get("name"), "%" +search.trim() + "%"));
                       p_list.add(cb.like(root.get("material").get("user").get("username"), "%" +search.trim() + "%"));
                       Predicate[] tmp_list = new Predicate[p_list.size()];
                       // cb.or means any single alternative is enough; the result is one
                       // predicate, ANDed with the other filters at the end.
                       lstPredicates.add(cb.or(p_list.toArray(tmp_list)));
                   }else{
                       List<Predicate> p_list = new ArrayList<>();
                       if (p_list.size() > 0){
                           Predicate[] tmp_list = new Predicate[p_list.size()];
                           lstPredicates.add(cb.or(p_list.toArray(tmp_list)));
                       }
                   }

                    // The domain filter is added unconditionally, so results are always limited to
                    // the domain from the request attribute.
                    lstPredicates.add(cb.equal(root.get("material").get("domain"), d));

                    // paymentType 1 keeps payments whose material has packageType 2; any other
                    // given value keeps those whose material packageType differs from 2. This
                    // checks material.packageType, while consumptionType below checks the
                    // payment's own packageType.
                    if (!StringUtils.isEmpty(paymentType+"")) {
                        if(1==paymentType){
                            lstPredicates.add(cb.equal(root.get("material").get("packageType"), 2));
                        }else{
                            lstPredicates.add(cb.notEqual(root.get("material").get("packageType"), 2));
                        }

                    }
                    if (!StringUtils.isEmpty(consumptionType+"")) {
                        // consumptionType matches the payment's own packageType code, the same 0
                        // to 13 codes that are turned into cost-type text further down.
                        lstPredicates.add(cb.equal(root.get("packageType"), consumptionType));
                    }
                    //转化时间 format: 2017-10-31
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // An unparsable date is swallowed, so that bound is simply not applied and the
                    // request still succeeds.
                    if (!StringUtils.isEmpty(startTime)) {
                        try {
                            Date date = sdf.parse(startTime);
                            // startOfDay turns a yyyy-MM-dd start date into its first moment, so
                            // the whole start day is included.
                            lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(date)));
                        } catch (Exception e) {
                        }
                    }
                    if (!StringUtils.isEmpty(endTime)) {
                        try {
                            Date date = sdf.parse(endTime);
                            // endOfDay moves the upper bound to the end of the given day, so
                            // records created later that same day are still included.
                            lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(date)));
                        } catch (Exception e) {
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // One call yields both the page content and the totals used for size and total below.
            Page<Payment> paymentsList = paymentRepository.findAll(spec, pageable);
            List<ListPaymentsResponse> list = new ArrayList<>();
            if (paymentsList != null) {
                // Each payment's material supplies the user, organization, optional department,
                // resource id, package and duration that fill the DTO as display strings.
                for (Payment payment : paymentsList) {
                    ListPaymentsResponse dto = new ListPaymentsResponse();
                    dto.setId(payment.getId());
                    dto.setTradeNo(payment.getTradeNo());
                    dto.setUserName(payment.getMaterial().getUser().getUsername());
                    dto.setName(payment.getMaterial().getUser().getName());
                    dto.setOrgGuid(payment.getMaterial().getOrganization().getGuid());
                    dto.setOrgName(payment.getMaterial().getOrganization().getName());
                    // A payment without a department shows "--" for both department guid and name.
                    if (payment.getMaterial().getDepartment() != null) {
                        dto.setDepartmentsGuid(payment.getMaterial().getDepartment().getGuid());
                        dto.setDepartmentsName(payment.getMaterial().getDepartment().getName());
                    }else {
                        dto.setDepartmentsGuid("--");
                        dto.setDepartmentsName("--");
                    }
                    // Money always shows six decimals; for example 1.5 becomes "1.500000".
                    dto.setMoney(new DecimalFormat("0.000000").format(payment.getMoney()));
                    // In Java 0.0 == -0.0 is true, so this also turns a negative zero, which
                    // DecimalFormat would print as "-0.000000", into "0.000000".
                    if (0.0==payment.getMoney()) {
                        dto.setMoney("0.000000");
                    }
                    dto.setCostTime(payment.getCostTime());
                    // The type code chooses which repository resolves material.resourceId and
                    // which label key names the product; a type with no branch here leaves
                    // resource type, name and guid unset.
                    if (!StringUtils.isEmpty(payment.getType() + "") && 0==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.training.environment"));
                        // Each row issues its own findOne; the listing keeps no cache of looked-up
                        // entities.
                        Resource re = resourceRepository.findOne(payment.getMaterial().getResourceId());
                        if (re != null) {
                            dto.setResourceName(re.getName());
                            dto.setResourceGuid(re.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(payment.getType() + "") && 1==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.training.task"));
                        // For types 1 and 4 the row shows the parent job's name together with the
                        // version's guid.
                        JobVersion jobversion = jobVersionRepository.findOne(payment.getMaterial().getResourceId());
                        if (jobversion != null) {
                            dto.setResourceName(jobversion.getJob().getName());
                            dto.setResourceGuid(jobversion.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(payment.getType() + "") && 2==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.training.disk"));
                        Storage storage = storageRepository.findOne(payment.getMaterial().getResourceId());
                        if (storage != null) {
                            dto.setResourceName(storage.getName());
                            dto.setResourceGuid(storage.getGuid());
                            // Disk rows also show capacity with a GB suffix; a capacity of 100
                            // becomes "100GB".
                            dto.setStorage(storage.getCapacity() + "GB");
                        }
                    }
                    else if (!StringUtils.isEmpty(payment.getType() + "") && 3==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.training.mode"));
                        Service service = serviceRepository.findOne(payment.getMaterial().getResourceId());
                        if (service != null) {
                            dto.setResourceName(service.getName());
                            // Trained-model rows take guid and instance count from the service's
                            // current entry, not from the service itself.
                            dto.setResourceGuid(service.getCurrent().getGuid());
                            dto.setResourceInstance(service.getCurrent().getInstance());
                        }
                    }
                    else if (!StringUtils.isEmpty(payment.getType() + "") && 5==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.step.training.environment"));
                        Resource re = resourceRepository.findOne(payment.getMaterial().getResourceId());
                        if (re != null) {
                            dto.setResourceName(re.getName());
                            dto.setResourceGuid(re.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(payment.getType() + "") && 4==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.payment.ai.step.training.task"));
                        JobVersion jobversion = jobVersionRepository.findOne(payment.getMaterial().getResourceId());
                        if (jobversion != null) {
                            dto.setResourceName(jobversion.getJob().getName());
                            dto.setResourceGuid(jobversion.getGuid());
                        }
                    } else if (!StringUtils.isEmpty(payment.getType() + "") && 6==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        // Type 6 uses a fixed label rather than a message key.
                        dto.setResourceTypeZh_cn("AuToML");
                        Experiment experiment = experimentRepository.findOne(payment.getMaterial().getResourceId());
                        if (experiment != null) {
                            dto.setResourceName(experiment.getName());
                            dto.setResourceGuid(experiment.getGuid());
                        }
                    } else if (!StringUtils.isEmpty(payment.getType() + "") && 7==payment.getType()) {
                        dto.setResourceType(payment.getType());
                        // Type 7 rows are resolved through the annotation repository and labelled
                        // with the annotation message key.
                        dto.setResourceTypeZh_cn(messageUtil.getMessage("msg.type.annotation"));
                        Annotation annotation = annotationRepository.findOne(payment.getMaterial().getResourceId());
                        if (annotation != null) {
                            dto.setResourceName(annotation.getName());
                            dto.setResourceGuid(annotation.getGuid());
                        }
                    }
                    // Package details are skipped for disks (type 2). The config string joins only
                    // the parts present: 2 GPUs, 8 CPUs and 32 GB memory give "GPU:<charge
                    // item>*2<kuai text>,<cpu label>:8<he text>,<memory label>:32GB", where the
                    // bracketed parts come from the package or from MessageUtil.
                    if (!StringUtils.isEmpty(payment.getType() + "") && 2!=payment.getType()) {
                        PricePackage pack=payment.getMaterial().getPack();
                        if (pack!=null) {
                            dto.setPackageName(pack.getName());
                            String config="";
                            // The GPU part is added only when gpuNum is set and positive.
                            if (!StringUtils.isEmpty(pack.getGpu() + "") && pack.getGpuNum()!=null && pack.getGpuNum()>0) {
                                 config+="GPU:"+pack.getGpu().getChargeItem()+"*"+pack.getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";
                            }
                            if (pack.getCpuNum()!=null && pack.getCpuNum()>0) {
                                config+=messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+pack.getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";
                            }
                            if (pack.getMemoryNum()!=null && pack.getMemoryNum()>0) {
                                config+=messageUtil.getMessage("msg.pricepackage.config.memory")+":"+pack.getMemoryNum()+"GB";
                            }
                            dto.setPackageValue(config);
                            // A slice count above 1 marks a shared package; the text is that count
                            // followed by the "msg.org.share.package.error" message.
                            if (pack.getSlice()!=null && pack.getSlice()>1) {
                                dto.setSharePackage(pack.getSlice()+messageUtil.getMessage("msg.org.share.package.error"));
                            }
                        }
                    }
                    // packageType codes 0 to 13 map to the same billing kinds as consumptionType.
                    // Yearly, monthly and weekly (0, 1, 6) also append the package duration and
                    // its unit; monthly with duration 3 gives "<month text>-3<month unit>". Codes
                    // outside 0 to 13 leave costType unset.
                    if (payment.getPackageType()!=null) {
                        if (0==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.year")+"-"+payment.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.year"));
                        }
                        else if (1==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.month")+"-"+payment.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.month"));
                        }
                        else if (2==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.anliang"));
                        }
                        else if (3==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.year.difference"));

                        }else if (4==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.month.difference"));
                        }
                        else if (5==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.anliang.difference"));
                        }
                        else if (6==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.week")+"-"+payment.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.week"));
                        }
                        else if (7==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.week.difference"));
                        }
                        else if (8==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.year.relet"));
                        }
                        else if (9==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.month.relet"));
                        }
                        else if (10==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.week.relet"));
                        }
                        else if (11==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.year.relet.difference"));
                        }
                        else if (12==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.month.relet.difference"));
                        }
                        else if (13==payment.getPackageType()) {
                            dto.setCostType(messageUtil.getMessage("msg.payment.typevalue.week.relet.difference"));
                        }
                    }
                    list.add(dto);
                }
            }
            try {
                // Uses the same spec, so the total covers every matching row across all pages, not
                // just this one.
                List<Tuple> tuples = queryMemberDonateSumRank(spec);
                // Without GROUP BY only one tuple comes back, so the value set here is the overall
                // sum.
                for (Tuple tuple : tuples) {
                    res.setMoney(new DecimalFormat("0.000000").format(tuple.get(0)));
                }
            }catch (Exception e){
                // With no matching rows SUM is null, and DecimalFormat throws
                // IllegalArgumentException for null; that lands here and reports zero. Any other
                // failure of the sum query also reports zero instead of failing the whole listing.
                res.setMoney("0.000000");
            }
            res.setList(list);
            // Echoes the page after clamping, so a request for page 0 reports page 1.
            res.setPage(currentPage);
            // size carries the total page count; 25 matching rows at pagesize 10 give 3.
            res.setSize((long) paymentsList.getTotalPages());
            res.setTotal(paymentsList.getTotalElements());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.payment.requried.getlist.error"));
            return res;
        }
    }

    /**
     * Writes matching payments to an .xlsx attachment: one header row, then one row per payment,
     * fetched in pages of 10000. Resources are resolved from in-memory maps built beforehand. Here
     * domain, organization and department are request parameters, and there is no free-text
     * search. Nothing is returned; on failure the original exception is logged and a new Exception
     * carrying the localized error message is thrown. The output stream and workbook are closed in
     * every case.
     */
    @RequiresPermissions("user:selectpayments")
    @RequestMapping(value = BASE_PATH + "/excel", method = RequestMethod.GET)
    @ApiImplicitParams({
               @ApiImplicitParam(name = "domain", value = "区域ID", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "org", value = "组织ID", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "team", value = "部门ID", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "resourceType", value = "０表示开发环境，１表示模型训练,2表示磁盘,3表示训练模型,,4表示模型训练分布式，5表示开发环境分布式", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "paymentType", value = "0：包年；1：包月；2：按量,3:包周", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "consumptionType", value = "付费类型 0:包年,1:包月,2:按量,3包年差额，4包月差额，5按量差额，6包周,7包周差额，８续年，９续月，１０续周，１１续年差额，１２续月差额，１３续周差额", required = false, dataType = "Integer"),
               @ApiImplicitParam(name = "startTime", value = "起始时间", required = false, dataType = "String"),
               @ApiImplicitParam(name = "endTime", value = "结束时间", required = false, dataType = "String")
    })
    public void excel(@RequestParam(required = false) final Integer domain,
                        @RequestParam(value = "org", required = false) final Integer org1,
                        @RequestParam(required = false) final Integer team,
                        @RequestParam(required = false) final Integer resourceType,
                        @RequestParam(required = false) final Integer paymentType,
                        @RequestParam(required = false) final Integer consumptionType,
                        @RequestParam(required = false) final String startTime,
                        @RequestParam(required = false) final String endTime,
                        HttpServletRequest request,
                        HttpServletResponse response

    ) throws Exception {
        // d is used only by the repository lookups that fill the caches; a missing or non-numeric
        // domain makes Long.valueOf throw, which is swallowed and leaves d without an id.
        Domain d=new Domain();
        try {
            d.setId(Long.valueOf(domain + ""));
        }catch (Exception e){

        }
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // SXSSFWorkbook is POI's streaming workbook: it keeps only a window of recent rows in
        // memory and flushes older ones to temporary storage, so a large export does not hold
        // every row in memory.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
        // Taken before the try so the finally block can close it whether or not the export
        // succeeds.
        ServletOutputStream outputStream = response.getOutputStream();
        try {
            //排序
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            //条件
            Specification<Payment> spec = new Specification<Payment>() {
                // Same shape as the listing's filter but without search, and with optional domain,
                // org and team conditions. As there, conditions go straight into query.where and
                // null is returned; spec is applied for the count and again for every page fetch.
                @Override
                public Predicate toPredicate(Root<Payment> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    if (!StringUtils.isEmpty(resourceType+"")) {
                        lstPredicates.add(cb.equal(root.get("type"), resourceType));
                    }

                    if (!StringUtils.isEmpty(paymentType+"")) {
                        // As in the listing, 1 keeps material packageType 2 and any other value
                        // keeps the rest.
                        if(1==paymentType){
                            lstPredicates.add(cb.equal(root.get("material").get("packageType"), 2));
                        }else{
                            lstPredicates.add(cb.notEqual(root.get("material").get("packageType"), 2));
                        }

                    }
                    if (!StringUtils.isEmpty(domain+"")) {
                        Domain d = new Domain();
                        d.setId(Long.valueOf(domain + ""));
                        // material.domain is compared against a Domain carrying only the id.
                        lstPredicates.add(cb.equal(root.get("material").get("domain"), d));
                    }
                    if (!StringUtils.isEmpty(org1+"")) {
                        // org and team filter on the ids of the material's organization and
                        // department.
                        lstPredicates.add(cb.equal(root.get("material").get("organization").get("id"), Long.valueOf(org1 + "")));
                    }
                    if (!StringUtils.isEmpty(team+"")) {
                        lstPredicates.add(cb.equal(root.get("material").get("department").get("id"), Long.valueOf(team + "")));
                    }
                    if (!StringUtils.isEmpty(consumptionType+"")) {
                        lstPredicates.add(cb.equal(root.get("packageType"), consumptionType));
                    }
                    //转化时间 format: 2017-10-31
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(startTime)) {
                        try {
                            Date date = sdf.parse(startTime);
                            lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(date)));
                        } catch (Exception e) {
                        }
                    }
                    if (!StringUtils.isEmpty(endTime)) {
                        try {
                            Date date = sdf.parse(endTime);
                            lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(date)));
                        } catch (Exception e) {
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // If no filter was added, cb.and() with no arguments is a conjunction that
                    // evaluates true, so every payment is exported.
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // 临时缓存避免反复查询数据库
            Map<Long, Resource> rmap = new ConcurrentHashMap<>();
            // The caches map entity id to entity, so each payment row resolves its resource from
            // memory instead of issuing a query per row. Only the maps for requested types are
            // filled, and a resource missing from its map leaves the name cell empty.
            Map<Long, JobVersion> jmap = new ConcurrentHashMap<>();
            Map<Long, Storage> smap = new ConcurrentHashMap<>();
            Map<Long, Service> mmap = new ConcurrentHashMap<>();
            // Resources for types 0 and 5 are loaded in full when no domain is given, otherwise
            // only those of domain d.
            if (StringUtils.isEmpty(resourceType+"")||0==resourceType||5==resourceType) {
                List<Resource> rlist=null;
                if (StringUtils.isEmpty(domain+""))
                    rlist = resourceRepository.findAll();
                else
                    rlist = resourceRepository.findByDomain(d);
                for (Resource r : rlist) {
                    rmap.put(r.getId(), r);
                }
            }
            if (StringUtils.isEmpty(resourceType+"")||1==resourceType||4==resourceType) {
              List<JobVersion> jlist=null;
              if (StringUtils.isEmpty(domain+""))
                jlist = Lists.newArrayList(jobVersionRepository.findAll());
              else {
                  List<Job> jobList = jobRepository.findByDomain(d);
                  // Job versions are reached through the domain's jobs, so only versions of jobs
                  // in d are cached.
                  jlist = jobVersionRepository.getByJobIn(jobList);
              }
              for (JobVersion j : jlist) {
                    jmap.put(j.getId(), j);
                }
            }
            if (StringUtils.isEmpty(resourceType+"")||2==resourceType) {
               List<Storage> slist=null;
               if (StringUtils.isEmpty(domain+""))
                 slist = storageRepository.findAll();
               else
                 slist = storageRepository.findByDomain(d);
                for (Storage s : slist) {
                    smap.put(s.getId(), s);
                }
            }
            // Services for type 3 are loaded the same way, in full or by domain.
            if (StringUtils.isEmpty(resourceType+"")||3==resourceType) {
              List<Service> mlist=null;
              if (StringUtils.isEmpty(domain+""))
                mlist = serviceRepository.findAll();
              else
                mlist = serviceRepository.findByDomain(d);
            for (Service m : mlist) {
                    mmap.put(m.getId(), m);
                }
            }
            //新建sheet
            SXSSFSheet sheet = sxssfWorkbook.createSheet("消费记录");
            // Header columns 0 to 10 fix the layout that each data row fills by index below; cells
            // with no data stay empty.
            SXSSFRow headRow = sheet.createRow(0);
            headRow.createCell(0).setCellValue("账单编号");
            headRow.createCell(1).setCellValue("金额(元)");
            headRow.createCell(2).setCellValue("产品");
            headRow.createCell(3).setCellValue("产品名称/ID");
            headRow.createCell(4).setCellValue("资源详情");
            headRow.createCell(5).setCellValue("消费时间");
            headRow.createCell(6).setCellValue("消费类型");
            headRow.createCell(7).setCellValue("组织/ID");
            headRow.createCell(8).setCellValue("部门/ID");
            headRow.createCell(9).setCellValue("用户");
            headRow.createCell(10).setCellValue("区域");
            // Page size of the export loop: payments are fetched 10000 at a time.
            int pagesize=10000;///每次查询一万条数据
            long count =paymentRepository.count(spec);
            // Ceiling division gives the page count: 25001 rows make 2 full pages plus 1 for the
            // remainder, 3 in all; 0 rows make 0 and the sheet holds only the header.
            long size=count/pagesize + (count%pagesize>0?1:0);
            for (int i=0;i<size;i++) {
                //分页
                Pageable pageable = PageRequest.of(i, pagesize, sort);
                List<Payment> all=paymentRepository.findAll(spec, pageable).getContent();
                for (Payment p : all) {
                    // Stays 0 unless a type 3 row finds its service; then it carries the current
                    // instance count into the package cell.
                    Integer instance = 0;
                    // getLastRowNum()+1 appends after the header at row 0, so the first payment
                    // lands in row 1 and numbering continues across pages.
                    SXSSFRow dataRow = sheet.createRow(sheet.getLastRowNum() + 1);
                    dataRow.createCell(0).setCellValue(p.getTradeNo());
                    dataRow.createCell(1).setCellValue(new DecimalFormat("0.000000").format(p.getMoney()));
                    dataRow.createCell(5).setCellValue(p.getCostTime());
					 // If reading the domain name fails for any reason, including a material
					 // without a domain, the area column gets "--" instead.
					 try {
                         dataRow.createCell(10).setCellValue(p.getMaterial().getDomain().getName());
                     } catch (Exception e) {
                         dataRow.createCell(10).setCellValue("--");
                     }
                    // Cells holding two values put name first, then a newline, then guid.
                    dataRow.createCell(7).setCellValue(p.getMaterial().getOrganization().getName() +"\n"+p.getMaterial().getOrganization().getGuid());
                    if (p.getMaterial().getDepartment() != null)
                        dataRow.createCell(8).setCellValue(p.getMaterial().getDepartment().getName()+"\n"+p.getMaterial().getDepartment().getGuid());
                    else {
                        dataRow.createCell(8).setCellValue("--\n--");
                    }
                    dataRow.createCell(9).setCellValue(p.getMaterial().getUser().getName()+"-"+p.getMaterial().getUser().getUsername());

                    // Same type dispatch as the listing, but reading from the caches. Type 6
                    // queries the experiment repository per row because it has no cache, and types
                    // with no branch leave the product cells empty.
                    if (!StringUtils.isEmpty(p.getType() + "") && 0==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.training.environment"));
                        Resource re = rmap.get(p.getMaterial().getResourceId());
                        if (re != null) {
                            dataRow.createCell(3).setCellValue(re.getName()+"\n"+re.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(p.getType() + "") && 1==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.training.task"));
                        JobVersion jobversion = jmap.get(p.getMaterial().getResourceId());
                        if (jobversion != null) {
                            dataRow.createCell(3).setCellValue(jobversion.getJob().getName()+"\n"+jobversion.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(p.getType() + "") && 2==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.training.disk"));
                        Storage storage = smap.get(p.getMaterial().getResourceId());
                        if (storage != null) {
                            dataRow.createCell(3).setCellValue(storage.getName());
                            // Disk capacity goes in column 4 with a "G" suffix; non-disk rows use
                            // that column for package details instead.
                            dataRow.createCell(4).setCellValue(storage.getCapacity()+"G");
                        }
                    }
                    else if (!StringUtils.isEmpty(p.getType() + "") && 3==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.training.mode"));
                        Service service = mmap.get(p.getMaterial().getResourceId());
                        if (service != null) {
                            dataRow.createCell(3).setCellValue(service.getName()+"\n"+service.getCurrent().getGuid());
                            instance=service.getCurrent().getInstance();
                        }
                    }
                    else if (!StringUtils.isEmpty(p.getType() + "") && 5==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.step.training.environment"));
                        Resource re = rmap.get(p.getMaterial().getResourceId());
                        if (re != null) {
                            dataRow.createCell(3).setCellValue(re.getName()+"\n"+re.getGuid());
                        }
                    }
                    else if (!StringUtils.isEmpty(p.getType() + "") && 4==p.getType()) {
                        dataRow.createCell(2).setCellValue(messageUtil.getMessage("msg.payment.ai.step.training.task"));
                        JobVersion jobversion = jmap.get(p.getMaterial().getResourceId());
                        if (jobversion != null) {
                            dataRow.createCell(3).setCellValue(jobversion.getJob().getName()+"\n"+jobversion.getGuid());
                        }
                    } else if (!StringUtils.isEmpty(p.getType() + "") && 6==p.getType()) {
                        dataRow.createCell(2).setCellValue("AuToML");
                        Experiment experiment = (Experiment) experimentRepository.findOne(p.getMaterial().getResourceId());
                        if (experiment != null) {
                            dataRow.createCell(3).setCellValue(experiment.getName()+"\n"+experiment.getGuid());
                        }
                    }
                    // For non-disk rows, column 4 puts package name and config on separate lines,
                    // then the instance count for type 3, then the shared-slice text when slice
                    // exceeds 1. For example, package "P" with 8 CPUs, type 3 and 2 instances
                    // gives "P", a newline, "<cpu label>:8<he text>,", a newline, then the
                    // instance-count text.
                    if (!StringUtils.isEmpty(p.getType() + "") && 2!=p.getType()) {
                        PricePackage pack=p.getMaterial().getPack();
                        String config="";
                        String packName="";
                        if (pack!=null) {
                            packName=pack.getName();
                            if (!StringUtils.isEmpty(pack.getGpu() + "") && pack.getGpuNum()!=null && pack.getGpuNum()>0) {
                                config+="GPU:"+pack.getGpu().getChargeItem()+"*"+pack.getGpuNum()+messageUtil.getMessage("msg.pricepackage.kuai")+",";
                            }
                            if (pack.getCpuNum()!=null && pack.getCpuNum()>0) {
                                config+=messageUtil.getMessage("msg.pricepackage.config.cpu")+":"+pack.getCpuNum()+messageUtil.getMessage("msg.pricepackage.he")+",";
                            }
                            if (pack.getMemoryNum()!=null && pack.getMemoryNum()>0) {
                                config+=messageUtil.getMessage("msg.pricepackage.config.memory")+":"+pack.getMemoryNum()+"GB";
                            }
                        }
                        // When pack is null, both name and config are empty, so the cell begins
                        // with a bare newline.
                        String packs=packName+"\n"+config;
                        if (!StringUtils.isEmpty(p.getType() + "") && 3==p.getType()) {
                            packs+="\n实例数:"+instance+"个";
                        }
                        if (pack!=null && pack.getSlice()!=null && pack.getSlice()>1) {
                            packs+="\n"+pack.getSlice()+messageUtil.getMessage("msg.org.share.package.error");
                        }
                        dataRow.createCell(4).setCellValue(packs);
                    }
                    // The same 0 to 13 code table as in the listing writes the cost type into
                    // column 6.
                    if (p.getPackageType() != null) {
                        if (0==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.year")+"-"+p.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.year"));
                        else if (1==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.month")+"-"+p.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.month"));
                        else if (2==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.anliang"));
                        else if (3==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.year.difference"));
                        else if (4==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.month.difference"));
                        else if (5==p.getPackageType())
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.anliang.difference"));
                        else if (6==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.week")+"-"+p.getMaterial().getPackageDuration()+ messageUtil.getMessage("msg.resource.week"));
                        }
                        else if (7==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.week.difference"));
                        }
                        else if (8==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.year.relet"));
                        }
                        else if (9==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.month.relet"));
                        }
                        else if (10==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.week.relet"));
                        }
                        else if (11==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.year.relet.difference"));
                        }
                        else if (12==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.month.relet.difference"));
                        }
                        else if (13==p.getPackageType()) {
                            dataRow.createCell(6).setCellValue(messageUtil.getMessage("msg.payment.typevalue.week.relet.difference"));
                        }
                    }
                }
            }

            //设置浏览器编码方式
            String filename = "admin"  + (new Date().getTime());
            // The filename is the username followed by the current epoch milliseconds, so user "u"
            // gets "u<millis>.xlsx"; without a username it stays "admin<millis>".
            String username = null;
            try {
                username = request.getAttribute("username").toString();
            } catch (Exception e) {
            }
            MgrUser user = null;
            // With no username attribute on the request, the caller is looked up by the "token"
            // header and that user's name is used.
            if (StringUtils.isEmpty(username)) {
                user = mgrUserRepository.findOneByToken(request.getHeader("token"));
                username = user.getName();
            }
            if (!StringUtils.isEmpty(username)) {
                filename = username +(new Date().getTime());
            }
            // Headers are set before write, because once the workbook's bytes reach the stream the
            // response may be committed and later headers would be lost.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/vnd.ms-excel");
            //设置响应数据内容格式和文件名
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(filename + ".xlsx", "UTF-8"));
            // Writes every row, including those already flushed to temporary storage, into the
            // response stream in one pass.
            sxssfWorkbook.write(outputStream);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.payment.requried.getlist.error"));
            // The failure surfaces as an exception carrying the localized list-error message,
            // after the original exception has been logged.
            throw new Exception(messageUtil.getMessage("msg.payment.requried.getlist.error"));
        } finally {
            // Closing in finally releases the response stream and the workbook on both success and
            // failure.
            outputStream.close();
            sxssfWorkbook.close();
        }
    }

    @RequiresPermissions("user:selectpayments")
    @RequestMapping(value = BASE_PATH + "/mode", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取计费方式列表", notes = "")
    public BaseResultListResponse<GetPaymentsModeResponse> getVersion(HttpServletRequest request) {
        BaseResultListResponse<GetPaymentsModeResponse> res = new BaseResultListResponse<>();
        try {
            List<GetPaymentsModeResponse> list=new ArrayList<>();
            String mode = messageUtil.getMessage("msg.payment.mode");
            if (!StringUtils.isEmpty(mode)) {
                String[] levels=mode.split(",");
                int length=levels.length;
                for (int i=0;i<length;i++) {
                    GetPaymentsModeResponse getPaymentsModeResponseDto=new GetPaymentsModeResponse();
                    // length-i-1 reverses the index, so type values run from length-1 down to 0 in
                    // message order.
                    getPaymentsModeResponseDto.setType(length-i-1);
                    getPaymentsModeResponseDto.setName(levels[i]);
                    list.add(getPaymentsModeResponseDto);
                }
            }
            res.setList(list);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.payment.mode.get.error"));
            return res;
        }
    }
}
