/*
 * Serves four REST endpoints for the signed-in caller: the domains their organization holds active
 * quotas in, per-user usage-duration totals, per-user storage allocation and usage, and the free
 * resources of the caller's session domain. Each request first resolves the caller through
 * ShiroUtils and then reads repositories. The two statistics endpoints share one rule for who gets
 * a row. If the caller has no DepUsers record in the requested department, or that record has type
 * 3, only the caller's row is returned. Otherwise every user of that department gets a row, and
 * the rows are sorted by the request's sort flag.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.ReferDurationRequest;
import com.lannetra.server.model.request.ReferStorageRequest;
import com.lannetra.server.model.response.DomainModel;
import com.lannetra.server.model.response.DomainResourceModel;
import com.lannetra.server.model.response.ListDomainResourceResultResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ReferDurationModel;
import com.lannetra.server.model.response.ReferStorageModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "区域接口")
@AllArgsConstructor
@RestController
public class DomainController {

    final OrgConfigDepartmentRepository departmentRepository;
    final OrganizationQuotasRepository quotasRepository;
    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final ReferDurationRepository referDurationRepository;
    final DomainRepository domainRepository;
    final StorageRepository storageRepository;
    final MessageUtil messageUtil;
    final StorageServiceFactory storageServiceFactory;
    final CommonService commonService;
    final DomainConfigValueRepository domainConfigValueRepository;


    /**
     * 获取区域列表
     */
    @ApiOperation(value = "获取区域列表")
    @Transactional(readOnly = true)
    @GetMapping("api/domain/list")
    public ListResultResponse<DomainModel> list() {
        ListResultResponse<DomainModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        // With no authenticated user, the response carries the SC_MSG code and the localized
        // unauthenticated message, and no list is set.
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long depId = ShiroUtils.getDepartmentId();
        Organization organization;
        // The organization comes from the session department when one exists and is not flagged
        // deleted (deleted == 1). Otherwise it comes from the user's own organization, so a
        // removed department falls back to the account's organization.
        if (depId != null) {
            OrgConfigDepartment department = departmentRepository.findOne(depId);
            if(null==department || department.getDeleted() == 1){
                User user = userRepository.findOne(userId);
                organization = user.getOrganization();
            }else {
                organization = department.getOrgConfig().getOrganization();
            }
        } else {
            User user = userRepository.findOne(userId);
            organization = user.getOrganization();
        }
        // Only quotas with status 1 are read; quotas flagged deleted are then skipped, and a null
        // deleted value counts as not deleted.
        List<OrganizationQuotas> quotas = quotasRepository.findByOrganizationAndStatus(organization, 1);
        if (null != quotas && !quotas.isEmpty()) {
            // Models go into a HashSet, so models equal under DomainModel's equality appear once,
            // and the result order does not follow the quota order.
            Set<DomainModel> sets = new HashSet<>();
            for (OrganizationQuotas quota : quotas) {
                if (quota.getDeleted() != null && quota.getDeleted() == 1) {
                    continue;
                }
                Domain domain = quota.getDomain();
                // A domain is listed only if it is not flagged deleted (1) and its status is not
                // 0.
                if (domain.getDeleted() != 1 && domain.getStatus() != 0) {
                    DomainModel model = new DomainModel();
                    BeanUtils.copyProperties(domain, model);
                    // Each listed domain carries its ai.service.address config value, when one is
                    // stored, as the service address.
                    DomainConfigValue serviceAddr = domainConfigValueRepository.findByKeyNameAndDomainId("ai.service.address", domain.getId());
                    model.setServiceAddr(serviceAddr == null ? null : serviceAddr.getValue());
                    sets.add(model);
                }
            }
            // When no quota matches, the list is never set.
            res.setList(new ArrayList<>(sets));
        }
        return res;
    }

    /**
     * @return 时长
     * type：3 超参调优（统计类型 3 和 4）
     */
    @ApiOperation(value = "资源使用时长统计", notes = "v3.3修改，传参type新增类型3：超参调优")
    @Transactional(readOnly = true)
    @PostMapping("api/reference/statistics")
    public ResultResponse referDuration(@RequestBody @Valid ReferDurationRequest dto) {

        ListResultResponse<ReferDurationModel> res = new ListResultResponse<>();
        Long depId = dto.getDepId();
        // A missing depId, or one below 1, returns an empty response without querying anything.
        if(null==depId || depId<1){
            return res;
        }
        Long userId = ShiroUtils.getUserId();

        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());

        //根据用户id、部门查询depUser类型
        DepUsers depUser = depUsersRepository.findByUserAndDepartment(user,dep);

        List<ReferDurationModel> list = new ArrayList<>();

        // With no membership record, or a type 3 record, only the caller's own usage is totalled.
        if(null == depUser || depUser.getType() == 3){
            //只统计当前用户
            Long totalSeconds;
            // Request type 3 sums refer types 3 and 4 together through the "In" query; any other
            // type value is summed on its own. For example, type 3 queries [3, 4], while type 1
            // queries only 1.
            if (dto.getType() == 3) {
                List<Integer> types = new ArrayList<>();
                types = Arrays.asList(3, 4);
                totalSeconds = referDurationRepository.sumByReferTypeInAndUserAndDepAndDomain(
                        types, userId, dto.getDepId(), dto.getDomain(), dto.getBegin(), dto.getEnd());
            } else {
                totalSeconds = referDurationRepository.sumByReferTypeAndUserAndDepAndDomain(
                        dto.getType(), userId, dto.getDepId(), dto.getDomain(), dto.getBegin(), dto.getEnd());
            }
            // A null sum (no matching rows) or a negative sum becomes 0, so the model never
            // carries null or negative seconds.
            totalSeconds = totalSeconds == null || totalSeconds < 0 ? 0 : totalSeconds;
            ReferDurationModel model = new ReferDurationModel();
            model.setName(user.getName());
            model.setUsername(user.getUsername());
            model.setTotalSeconds(totalSeconds);
            // The model keeps the raw seconds for sorting and a duration produced by TimeUtil for
            // display.
            model.setDuration(TimeUtil.duration(totalSeconds));
            list.add(model);

        }else {
            // Each user in the department's user list gets a row, whether or not they still have a
            // membership record.
            List<User> users = dep.getUsers();
            if(null != users && !users.isEmpty()){
                for (User member : users){
                    DepUsers du = depUsersRepository.findByUserAndDepartment(member,dep);
                    ReferDurationModel model = new ReferDurationModel();
                    //判断该用户是否离职，1：离职
                    if(null==du){
                        model.setQuited(1);
                    }else {
                        model.setQuited(0);
                    }
                    model.setName(member.getName());
                    model.setUsername(member.getUsername());

                    Long totalSeconds;
                    if (dto.getType() == 3) {
                        List<Integer> types = new ArrayList<>();
                        types = Arrays.asList(3, 4);
                        totalSeconds = referDurationRepository.sumByReferTypeInAndUserAndDepAndDomain(
                                types, member.getId(), dto.getDepId(), dto.getDomain(), dto.getBegin(), dto.getEnd());
                    } else {
                        totalSeconds = referDurationRepository.sumByReferTypeAndUserAndDepAndDomain(
                                dto.getType(), member.getId(), dto.getDepId(), dto.getDomain(), dto.getBegin(), dto.getEnd());
                    }
                    totalSeconds = totalSeconds == null || totalSeconds < 0 ? 0 : totalSeconds;
                    model.setTotalSeconds(totalSeconds);
                    model.setDuration(TimeUtil.duration(totalSeconds));
                    list.add(model);
                }
                // Sort 0 orders rows by totalSeconds, largest first; any other value orders them
                // smallest first. For example, totals 120 and 30 with sort 0 give 120, then 30.
                // The comparator is the difference cast to int.
                if(dto.getSort()==0){
                    list.sort((o1, o2) -> (int) (o2.getTotalSeconds() - o1.getTotalSeconds()));
                }else {
                    list.sort((o1, o2) -> (int) (o1.getTotalSeconds()-o2.getTotalSeconds()));
                }

            }
        }
        res.setList(list);
        return res;
    }

    /**
     * 存储资源统计
     */
    @ApiOperation(value = "存储资源使用统计")
    @Transactional(readOnly = true)
    @PostMapping("/api/storage/statistics")
    public ResultResponse referStorage(@RequestBody @Valid ReferStorageRequest dto) throws Exception {
        ListResultResponse<ReferStorageModel> res = new ListResultResponse<>();
        Long depId = dto.getDepId();
        // Same early return as the duration statistics: a null depId or one below 1 gives an empty
        // response.
        if(null==depId || depId<1){
            return res;
        }
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long domainId = dto.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(dto.getDepId());
        DepUsers depUser = depUsersRepository.findByUserAndDepartment(user,dep);
        // The K8s factory is chosen by the requested domain id and is passed to every volume-usage
        // lookup below.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        List<ReferStorageModel> list = new ArrayList<>();


        if(null == depUser || depUser.getType() == 3){
            ReferStorageModel model = new ReferStorageModel();
            // begin and end arrive in seconds and are multiplied by 1000 to get milliseconds. They
            // are then formatted and parsed back in the default time zone, which gives Dates at
            // second precision. For example, begin 5 becomes 5000 ms.
            SimpleDateFormat  format = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date begin=  format.parse(format.format(dto.getBegin()*1000));
            Date end=  format.parse(format.format(dto.getEnd()*1000));
            //分配的存储空间总和
            Integer capacity = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUserAndCreatedAtBetween(depId, domain, user, begin, end);
            //存储已使用空间
            long used=0;
            List<Storage> storagelist = storageRepository.findByDepIdAndDomainAndUserAndCreatedAtBetween(depId, domain, user, begin, end);
            if(null!=storagelist&&storagelist.size()>0){
                for (Storage storage : storagelist) {
                    // Each storage's used size is read as a numeric string and added to used. A
                    // null string counts as 0, while a non-numeric string makes Long.parseLong
                    // throw, which fails the whole request.
                    String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
                    used=used+Long.parseLong(volumeUsed==null?"0":volumeUsed);
                }
            }
            model.setName(user.getName());
            model.setUsername(user.getUsername());
            // Here capacity is set exactly as the sum query returns it, so it can be null when
            // nothing matched. The member branch below replaces null with 0 instead.
            model.setCapacity(capacity);
            model.setUsedBytes(used);
            // usedBytes keeps the raw total, while used holds the same value converted by
            // SizeConverter.BTrim for display.
            model.setUsed(SizeConverter.BTrim.convert(used));
            list.add(model);
        }else {
            // Each department user is reported over the same time window and domain, with quited
            // set the same way as in the duration statistics.
            List<User> users = dep.getUsers();
            if(null != users && !users.isEmpty()){
                for (User member : users){
                    long used=0;
                    DepUsers du = depUsersRepository.findByUserAndDepartment(member,dep);
                    ReferStorageModel model = new ReferStorageModel();
                    if(null==du){
                        model.setQuited(1);
                    }else {
                        model.setQuited(0);
                    }
                    model.setName(member.getName());
                    model.setUsername(member.getUsername());

                    // The formatter is rebuilt and the bounds recomputed for every member, and
                    // each member gets the same values.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date begin = format.parse(format.format(dto.getBegin() * 1000));
                    Date end = format.parse(format.format(dto.getEnd() * 1000));
                    List<Storage> storagelist = storageRepository.findByDepIdAndDomainAndUserAndCreatedAtBetween(depId, domain, member, begin, end);
                    Integer capacity = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUserAndCreatedAtBetween(depId, domain, member, begin, end);
                    if (null != storagelist && storagelist.size() > 0) {
                        for (Storage storage : storagelist) {
                            String volumeUsed = storageServiceFactory.getVolumeUsed(storage, k8sFactory);
                            used = used + Long.parseLong(volumeUsed == null ? "0" : volumeUsed);
                        }
                    }
                    // A null allocated total becomes 0, so the capacity comparators below always
                    // receive a number.
                    model.setCapacity(capacity == null ? 0 : capacity);
                    model.setUsedBytes(used);
                    model.setUsed(SizeConverter.BTrim.convert(used));
                    list.add(model);
                }
                // Rows are sorted by allocated capacity, not by used bytes. Sort 0 puts the
                // largest capacity first, and any other value puts the smallest first.
                if(dto.getSort()==0){
                    list.sort((o1, o2) -> (o2.getCapacity()-o1.getCapacity()));
                }else {
                    list.sort(Comparator.comparingInt(ReferStorageModel::getCapacity));
                }
            }
        }
        res.setList(list);
        return res;
    }

    /**
     * 查询区域资源剩余
     */
    @ApiOperation(value = "区域资源剩余")
    @Transactional(readOnly = true)
    @GetMapping("/api/domain/resource")
    public ListDomainResourceResultResponse<DomainResourceModel> resource() {
        ListDomainResourceResultResponse<DomainResourceModel> res = new ListDomainResourceResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        // An unauthenticated caller gets the SC_MSG code and message with no resource figures.
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The domain comes from the caller's session, not from a request parameter.
        Long domainId = ShiroUtils.getDomain();
        JSONObject object = commonService.domainResourceFree(domainId);
        // fastjson's getIntValue returns 0 for a missing key, so absent gpu, cpu or memory figures
        // are reported as 0.
        res.setGpuNum(object.getIntValue("gpu"));
        res.setCpuNum(object.getIntValue("cpu"));
        res.setMemoryNum(object.getIntValue("memory"));
        // The resource_list entry is converted to an ArrayList, which becomes the response list.
        res.setList(object.getObject("resource_list", ArrayList.class));
        // On success this endpoint sets SC_OK explicitly. The other endpoints leave the response's
        // default code when they succeed.
        res.setCode(Constants.SC_OK);
        return res;
    }
}
