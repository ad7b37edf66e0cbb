/*
 * Serves two paged, read-only audit listings over HTTP POST: one for operation log records of the
 * caller's department and domain, and one for Kubernetes Pod events in a given namespace. Each
 * endpoint turns its request into a Spring Data JPA Specification whose predicates are all ANDed
 * together. It then asks the matching repository for one page, sorted by a time or id column, and
 * maps the entities to response models. The operation log listing reads the signed-in user, domain
 * and department from ShiroUtils. For level-3 members it narrows rows to their own entries plus
 * entries on resources tied to them.
 */
package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.OLPodSortPageRequest;
import com.lannetra.server.model.request.OLSortPageRequest;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.OperationLogModel;
import com.lannetra.server.model.response.OperationPodModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Api( tags = "安全审计")
@RestController
public class OperationLogController {

    /**
     * Spring injects these repositories; the first listing uses the user, department, membership,
     * domain and resource ones to scope rows to the caller.
     */
    @Autowired
    private OperationLogRepository operationLogRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    @Autowired
    private DepUsersRepository depUsersRepository;
    @Autowired
    private DomainRepository domainRepository;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private K8sEventRepository k8sEventRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private ServiceDeployRecordRepository deployRecordRepository;
    @Autowired
    private MessageUtil messageUtil;

    private static final Logger logger = LoggerFactory.getLogger(OperationLogController.class);

    /**
     * Resolves the caller's domain, department and membership level, builds the filter, runs one
     * paged query and converts each OperationLog row to a localized OperationLogModel.
     */
    @PostMapping("/api/operationlog/list")
    @Transactional(readOnly = true)
    @ApiOperation(value = "安全审计列表", notes = "")
    public ListResultResponse<OperationLogModel> listOperation(@RequestBody @Valid OLSortPageRequest dto,HttpServletRequest request){
        ListResultResponse<OperationLogModel> res = new ListResultResponse<OperationLogModel>();
        Long domainId = ShiroUtils.getDomain();

        Domain domain = domainRepository.findOne(domainId);

        Long userId = ShiroUtils.getUserId();

        // Without a signed-in user the reply carries SC_MSG and the localized unauthenticated
        // text, and no list.
        if(userId == null){
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        // With no department in the session the response goes back as constructed, with no code
        // and no list set.
        if(depId == null){
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        // A user with no membership row in this department keeps the default level 3, so they get
        // the narrowest view.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user,dep);
        Integer level = 3; //用户级别
        if(depUsers !=null){

            level = depUsers.getType();
        }
        // Only level-3 callers need this list: GUIDs of resources, job versions and service deploy
        // records tied to the user. Null results are skipped, and duplicates across the three
        // lists are kept as they are.
        List<String> userResourceGuid = new ArrayList<>();
        if(level == 3){
            List<String> list1 = resourceRepository.findGuidByUser(user);
            if(null != list1){
                userResourceGuid.addAll(list1);
            }
            List<String> list2 = jobVersionRepository.findGuidByJobUser(user);
            if(null != list2){
                userResourceGuid.addAll(list2);
            }
            List<String> list3 = deployRecordRepository.findGuidByServiceUser(user);
            if(null != list3){
                userResourceGuid.addAll(list3);
            }
        }
        // Request pages are 1-based, so page=2, size=10 becomes PageRequest index 1, skipping rows
        // 0 to 9. A timeSort of 0 sorts createdAt descending and any other value ascending. With
        // no timeSort, rows come newest id first.
        Pageable pageable;
        if(dto.getTimeSort() != null){
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");

        }else{
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");

        }
        User userSearch = null;
        if(null != dto.getUserId()){
            userSearch =  userRepository.findOne(dto.getUserId());

        }
        Integer resourceType = dto.getResourceType();
        // These strings only flag whether a bound was sent; the predicates below use the original
        // date values.
        String sTime = (dto.getStartTime() == null)? null : dto.getStartTime().toString();
        String eTime = (dto.getEndTime() == null )? null : dto.getEndTime().toString();

        // Effectively final copies so the lambda below can capture level and the looked-up filter
        // user.
        Integer finalLevel = level;
        User finalUserSearch = userSearch;
        Specification<OperationLog> spec = (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("department"), dep));
            lstPredicates.add(cb.equal(root.get("domain"), domain));
            // The trimmed keyword is matched as a substring and ORed across six columns, so a hit
            // in any one of them keeps the row.
            if(!StringUtils.isEmpty(dto.getName())){
                lstPredicates.add(cb.or(
                    cb.like(root.get("name"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("username"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("operationIp"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("address"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("content"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("resourceName"), "%" + dto.getName().trim() + "%")));

            }
            //仅仅限于普通user有特别的逻辑 admin不用管
            if(finalLevel == 3){
                // Owners see their own entries or any entry on a resource they are linked to; when
                // they have no linked GUIDs, no IN clause is built and only the username test
                // applies.
                if(!userResourceGuid.isEmpty()){
                    CriteriaBuilder.In<String> in = cb.in(root.get("resourceGuid"));
                    for(String guid:userResourceGuid){
                        in.value(guid);
                    }
                    lstPredicates.add(cb.or(cb.equal(root.get("username"), user.getUsername()),in));

                }else{
                    lstPredicates.add(cb.equal(root.get("username"), user.getUsername()));
                }
            }
            //有资源类型
            if(null != resourceType){
                lstPredicates.add(cb.equal(root.get("resourceType"),resourceType));
            }
            //有查找用户
            if(null != finalUserSearch){
                lstPredicates.add(cb.equal(root.get("username"),finalUserSearch.getUsername()));

            }
            //传了开始时间
            if(null != sTime){
                // If TimeUtil throws, the error is logged and this lower bound is dropped, so the
                // query still runs without it.
                try{
                    lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(dto.getStartTime())));

                }catch (Exception e){
                    logger.error(e.getMessage());
                }

            }
            //传了结束时间
            if(null != eTime){
                // Same handling as the start bound: a failure only removes the upper limit.
                try{
                    lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(dto.getEndTime())));

                }catch (Exception e){
                    logger.error(e.getMessage());
                }

            }
            Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(arrayPredicates)));// 将多个查询条件组合到一起：“与”关系

            // The combined filter is already set on the query through query.where; Spring Data
            // applies a returned predicate only when it is non-null, so returning null keeps that
            // where clause.
            return null;
        };
        // findAll with a Pageable also runs a count, which supplies the total pages and element
        // count below.
        Page<OperationLog> page = operationLogRepository.findAll(spec,pageable);
        if(null != page){
            List<OperationLog> logs = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());
            List<OperationLogModel> models = new ArrayList<>();
            for(OperationLog log:logs){
                // Any Accept-Language header starting with "en" selects English; everything else,
                // including a missing header, falls back to "zh".
                String language = "zh";
                String header = request.getHeader("Accept-Language");
                if(header != null && header.startsWith("en")){
                    language = "en";
                }
                OperationLogModel model = new OperationLogModel();
                model.setId(log.getId());
                model.setName(log.getName());
                model.setUsername(log.getUsername());
                model.setOrgName(log.getOrganization().getName());
                model.setOrgGuid(log.getOrganization().getGuid());
                model.setIp(log.getOperationIp());
                model.setAddress(log.getAddress());

                //content
                if(null != log.getContent() && com.lannetra.server.common.StringUtils.isJson(log.getContent())){
                    JSONObject jsonObject = JSONObject.fromObject(log.getContent());
                    model.setContent(jsonObject.get(language) != null? jsonObject.get(language).toString():jsonObject.toString());

                }else{
                    model.setContent(log.getContent());

                }

                model.setResourceName(log.getResourceName());
                model.setResourceType(log.getResourceType());
                model.setDuration(log.getDuration());
                model.setRes(log.getRes());
                model.setCreatedAt(log.getCreatedAt());
                // getRes() is dereferenced here, so each row needs a non-null result code; the
                // error text is filled only for results other than SC_OK, using the same language
                // lookup as content.
                if(! log.getRes().equals(Constants.SC_OK)){
                    if(null != log.getErrorMessage() && com.lannetra.server.common.StringUtils.isJson(log.getErrorMessage())){
                        JSONObject jsonObject = JSONObject.fromObject(log.getErrorMessage());
                        model.setErrorMessage(jsonObject.get(language) != null? jsonObject.get(language).toString():jsonObject.toString());


                    }else{
                        model.setErrorMessage(log.getErrorMessage());

                    }
                }
                models.add(model);

            }
            res.setList(models);

        }
        // SC_OK is set even when the repository returned no page, in which case list and totals
        // stay unset.
        res.setCode(Constants.SC_OK);

        return res;
    }
    /**
     * Lists Pod events of one namespace as paged OperationPodModel rows, with optional keyword and
     * day-range filters, without any user or department scoping.
     */
    @PostMapping("/api/operationlog/pod/list")
    @Transactional(readOnly = true)
    @ApiOperation(value = "pod安全审计列表", notes = "v3.5-修改参数resourceId为namespace")
    public ListResultResponse<OperationPodModel> listPodOperation(@RequestBody @Valid OLPodSortPageRequest dto){
        ListResultResponse<OperationPodModel> res = new ListResultResponse<OperationPodModel>();

        Pageable pageable;
        if(dto.getTimeSort() != null){
            // Both branches sort on lastOccurrenceTime; timeSort only flips the direction, where 0
            // or absent means newest first.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "lastOccurrenceTime");

        }else{
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "lastOccurrenceTime");

        }
        String sTime = (dto.getStartTime() == null)? null : dto.getStartTime().toString();
        String eTime = (dto.getEndTime() == null )? null : dto.getEndTime().toString();

        Specification<K8sEvent> spec = (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            // The kind test is always present, so only Pod events are returned whatever else is
            // sent.
            lstPredicates.add(cb.equal(root.get("kind"), "Pod"));
            if(!StringUtils.isEmpty(dto.getName())){
                // The trimmed keyword is ORed across the name, type and reason columns as a
                // substring match.
                lstPredicates.add(cb.or(
                        cb.like(root.get("name"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("name"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("type"), "%" + dto.getName().trim() + "%"),
                        cb.like(root.get("reason"), "%" + dto.getName().trim() + "%")));

            }
            // The namespace equality is added unconditionally, so each call is confined to the
            // namespace the request names.
            lstPredicates.add(cb.equal(root.get("namespace"),dto.getNamespace()));

            //传了开始时间
            if(null != sTime){
                try{
                    // lastOccurrenceTime is text, so the day start is formatted as yyyy-MM-dd
                    // HH:mm:ss and compared as a string; a formatting or TimeUtil failure is
                    // logged and the bound skipped.
                    lstPredicates.add(cb.greaterThanOrEqualTo(root.get("lastOccurrenceTime"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeUtil.startOfDay(dto.getStartTime()))));

                }catch (Exception e){
                    logger.error(e.getMessage());
                }

            }
            //传了结束时间
            if(null != eTime){
                try{
                    // The end bound uses the same string comparison against the end of the
                    // requested day.
                    lstPredicates.add(cb.lessThanOrEqualTo(root.get("lastOccurrenceTime"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TimeUtil.endOfDay(dto.getEndTime()))));

                }catch (Exception e){
                    logger.error(e.getMessage());
                }

            }
            Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
            // All conditions are ANDed as in the first listing, and the null return below keeps
            // this where clause.
            query.where(cb.and(lstPredicates.toArray(arrayPredicates)));// 将多个查询条件组合到一起：“与”关系

            return null;
        };
        Page<K8sEvent> page = k8sEventRepository.findAll(spec,pageable);
        if(null != page){
            List<K8sEvent> logs = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());
            List<OperationPodModel> models = new ArrayList<>();
            for(K8sEvent log:logs){
                OperationPodModel model = new OperationPodModel();
                model.setId(log.getId());
                model.setName(log.getName());
                model.setType(log.getType());
                model.setReason(log.getReason());
                model.setMessage(log.getMessage());
                model.setKind(log.getKind());

                // Removes the literal "+0800 CST" suffix from the stored time text; text without
                // that suffix is returned unchanged, and the value must be non-null.
                model.setLastOccurrenceTime(log.getLastOccurrenceTime().replace("+0800 CST",""));

                models.add(model);

            }
            res.setList(models);

        }
        // As in the first listing, SC_OK is returned regardless of whether a page came back.
        res.setCode(Constants.SC_OK);

        return res;
    }

}
