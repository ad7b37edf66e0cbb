package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.DepResourceCountModel;
import com.lannetra.server.model.response.ListResourceResultResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.List;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import lombok.AllArgsConstructor;
import net.sf.json.JSONObject;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"团队相关"})
@RestController
@AllArgsConstructor
public class DepartmentController {
    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final StorageRepository storageRepository;
    final AnnotationRepository annotationRepository;
    final DomainRepository domainRepository;
    final JobVersionRepository jobVersionRepository;
    final ExperimentRepository experimentRepository;
    final MessageUtil messageUtil;

    // Builds per-kind usage counts for the caller's current department, plus totals of GPU, CPU,
    // memory and storage held by live items in that department. The whole method runs in one
    // transaction, so lazy relations such as packs, GPUs and job versions can still be loaded
    // while totals are summed.
    @Transactional
    @ApiOperation(value = "团队资源用量", notes = "v3.3修改，返回新增参数unusual，other")
    @RequestMapping(value = "/api/dep/resource/count", method = RequestMethod.GET)
    public ListResourceResultResponse<DepResourceCountModel> depCount() {
        ListResourceResultResponse<DepResourceCountModel> res = new ListResourceResultResponse<>();

        // Only an undeleted domain is used. When it is null, the count queries receive null, and
        // the specifications below skip the domain filter.
        Domain domain = domainRepository.findByIdAndDeleted(ShiroUtils.getDomain(), 0);
        User user =  userRepository.findOne(ShiroUtils.getUserId());
        Long depId = ShiroUtils.getDepartmentId();
        // With no department in the session, the method returns an OK response with no list and no
        // totals.
        if (depId == null) {
            res.setCode(Constants.SC_OK);
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // If the user does not belong to the department, the response is returned without a code
        // and without data.
        if (!user.getDepartments().contains(dep)) {
            return res;
        }
        Integer level = getDepUserLevel(user, dep);

        Integer resourceUsed, jobUsed, tuningUsed, serviceUsed, storageUsed, annotationUsed, automlUsed,
                resourceAmount, jobAmount, tuningAmount, serviceAmount, storageAmount, annotationAmount, automlAmount,
                resourceUnusual, jobUnusual, tuningUnusual, automlUnusual, annotationUnusual, storageUnusual,
                serviceUnusual, resourceOther, jobOther, tuningOther, automlOther, annotationOther, storageOther,
                serviceOther;
        // Levels 1 and 2 count every item in the department. Any other level counts only items
        // owned by the current user. Both branches must assign all twenty-eight variables, because
        // each one is read unconditionally when building the list below.
        if (level == 1 || level == 2) {
            resourceUsed = resourceRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            // Job type 0 is reported as jobs, and types 1 and 2 as tuning. Both use the same job
            // repository and the same status sets.
            jobUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndTypeIn(dep, 0, domain, new Integer[]{0});
            tuningUsed = jobRepository.countByDepartmentAndDeletedAndDomainAndTypeIn(dep, 0, domain, new Integer[]{1,2});
            serviceUsed = serviceRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            storageUsed = storageRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            // The storage count repository may return null, so it is normalised to 0 here and in
            // the other branch. The unusual and other values are defaulted when the list is built.
            if (storageUsed == null) {
                storageUsed = 0;
            }
            annotationUsed = annotationRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);
            automlUsed = experimentRepository.countByDepartmentAndDeletedAndDomain(dep, 0, domain);

            resourceAmount = resourceRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            jobAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomainAndTypeIn(dep, 0, 1, domain, new Integer[]{0});
            tuningAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomainAndTypeIn(dep, 0, 1, domain, new Integer[]{1,2});
            serviceAmount = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusAndDomain(dep, 0, 2, domain);
            storageAmount = storageRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            if (storageAmount == null) {
                storageAmount = 0;
            }
            annotationAmount = annotationRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);
            automlAmount = experimentRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 1, domain);

            // Negative status codes are counted as unusual and the listed non-negative ones as
            // other. The "amount" count uses status 1 for most kinds and current status 2 for
            // services. Keep these sets in step with the same sets in the per-user branch.
            Integer[] resourceUnusualStatus = {-9, -6, -4, -3, -2, -1};
            resourceUnusual = resourceRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, resourceUnusualStatus, domain);

            Integer[] jobUnusualStatus = {-9, -3, -2, -1};
            jobUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobUnusualStatus, domain, new Integer[]{0});

            tuningUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobUnusualStatus, domain, new Integer[]{1,2});

            Integer[] automlUnusualStatus = {-9, -1};
            automlUnusual = experimentRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, automlUnusualStatus, domain);

            Integer[] annotationUnusualStatus = {-9, -1};
            annotationUnusual = annotationRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, annotationUnusualStatus, domain);

            // The storage unusual count takes no status array, so its status selection lives in
            // the repository query.
            storageUnusual = storageRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, domain);

            Integer[] serviceUnusualStatus = {-9, -5, -4, -3, -1};
            serviceUnusual = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomain(dep, 0, serviceUnusualStatus, domain);

            Integer[] resourceOtherStatus = {0, 2, 3, 4, 5, 6};
            resourceOther = resourceRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, resourceOtherStatus, domain);

            Integer[] jobOtherStatus = {0, 2, 3};
            jobOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobOtherStatus, domain,
                    new Integer[]{0});

            tuningOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomainAndTypeIn(dep, 0, jobOtherStatus, domain,
                    new Integer[]{1,2});

            Integer[] automlOtherStatus = {0, 2};
            automlOther = experimentRepository.countByDepartmentAndDeletedAndStatusInAndDomain(dep, 0, automlOtherStatus, domain);

            annotationOther = annotationRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 0, domain);
            storageOther = storageRepository.countByDepartmentAndDeletedAndStatusAndDomain(dep, 0, 0, domain);

            // The service "other" set includes -2 and 1. Neither appears in the service unusual
            // set or in the amount status 2.
            Integer[] serviceOtherStatus = {-2, 0, 1, 3, 4, 5};
            serviceOther = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndDomain(dep, 0, serviceOtherStatus, domain);
        } else {
            // The resource count here filters by department id, while the other per-user counts
            // filter by the department entity.
            resourceUsed = resourceRepository.countByDepartmentIdAndDeletedAndUserAndDomain(depId, 0, user, domain);
            jobUsed = jobRepository.countByDepartmentAndDeletedAndUserAndDomainAndTypeIn(dep, 0, user, domain, new Integer[]{0});
            tuningUsed = jobRepository.countByDepartmentAndDeletedAndUserAndDomainAndTypeIn(dep, 0, user, domain, new Integer[]{1,2});
            serviceUsed = serviceRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            storageUsed = storageRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            if (storageUsed == null) {
                storageUsed = 0;
            }
            annotationUsed = annotationRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);
            automlUsed = experimentRepository.countByDepartmentAndDeletedAndUserAndDomain(dep, 0, user, domain);

            resourceAmount = resourceRepository.countByDepartmentIdAndDeletedAndStatusAndUserAndDomain(depId, 0, 1, user, domain);
            jobAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomainAndTypeIn(dep, 0, 1, user, domain, new Integer[]{0});
            tuningAmount = jobRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomainAndTypeIn(dep, 0, 1, user, domain, new Integer[]{1,2});
            serviceAmount = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusAndUserAndDomain(dep, 0, 2, user, domain);
            storageAmount = storageRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);
            if (storageAmount == null) {
                storageAmount = 0;
            }
            annotationAmount = annotationRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);
            automlAmount = experimentRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 1, user, domain);

            Integer[] resourceUnusualStatus = {-9, -6, -4, -3, -2, -1};
            resourceUnusual = resourceRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, resourceUnusualStatus, user, domain);

            Integer[] jobUnusualStatus = {-9, -3, -2, -1};
            jobUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobUnusualStatus, user, domain, new Integer[]{0});

            tuningUnusual = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobUnusualStatus, user, domain, new Integer[]{1,2});

            Integer[] automlUnusualStatus = {-9, -1};
            automlUnusual = experimentRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, automlUnusualStatus, user, domain);

            Integer[] annotationUnusualStatus = {-9, -1};
            annotationUnusual = annotationRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, annotationUnusualStatus, user, domain);

            storageUnusual = storageRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, user, domain);

            Integer[] serviceUnusualStatus = {-9, -5, -4, -3, -1};
            serviceUnusual = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomain(dep, 0, serviceUnusualStatus, user, domain);

            Integer[] resourceOtherStatus = {0, 2, 3, 4, 5, 6};
            resourceOther = resourceRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, resourceOtherStatus, user, domain);

            Integer[] jobOtherStatus = {0, 2, 3};
            jobOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobOtherStatus, user, domain,
                    new Integer[]{0});

            tuningOther = jobRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomainAndTypeIn(dep, 0, jobOtherStatus, user, domain,
                    new Integer[]{1, 2});

            Integer[] automlOtherStatus = {0, 2};
            automlOther = experimentRepository.countByDepartmentAndDeletedAndStatusInAndUserAndDomain(dep, 0, automlOtherStatus, user, domain);

            annotationOther = annotationRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 0, user, domain);
            storageOther = storageRepository.countByDepartmentAndDeletedAndStatusAndUserAndDomain(dep, 0, 0, user, domain);

            Integer[] serviceOtherStatus = {-2, 0, 1, 3, 4, 5};
            serviceOther = serviceRepository.countByDepartmentAndDeletedAndCurrentStatusInAndUserAndDomain(dep, 0, serviceOtherStatus, user, domain);
        }

        List<DepResourceCountModel> list = new ArrayList<>();
        DepResourceCountModel responseDto = new DepResourceCountModel();
        // The list order and type codes are 0 resources, 1 jobs, 2 storage, 3 annotation, 5
        // services, 7 automl and 8 tuning. Clients read items by these codes.
        responseDto.setType(0);
        responseDto.setResourceUsed(resourceUsed);
        responseDto.setAmount(resourceAmount);
        responseDto.setUnusual(resourceUnusual);
        responseDto.setOther(resourceOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(1);
        responseDto.setResourceUsed(jobUsed);
        responseDto.setAmount(jobAmount);
        responseDto.setUnusual(jobUnusual);
        responseDto.setOther(jobOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(2);
        responseDto.setResourceUsed(storageUsed);
        responseDto.setAmount(storageAmount);
        // Storage unusual and other may be null from the repository, so they are reported as 0.
        responseDto.setUnusual(storageUnusual == null ? 0: storageUnusual);
        responseDto.setOther(storageOther == null ? 0 : storageOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(3);
        responseDto.setResourceUsed(annotationUsed);
        responseDto.setAmount(annotationAmount);
        responseDto.setUnusual(annotationUnusual);
        responseDto.setOther(annotationOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(5);
        responseDto.setResourceUsed(serviceUsed);
        responseDto.setAmount(serviceAmount);
        responseDto.setUnusual(serviceUnusual);
        responseDto.setOther(serviceOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(7);
        responseDto.setResourceUsed(automlUsed);
        responseDto.setAmount(automlAmount);
        responseDto.setUnusual(automlUnusual);
        responseDto.setOther(automlOther);
        list.add(responseDto);

        responseDto = new DepResourceCountModel();
        responseDto.setType(8);
        responseDto.setResourceUsed(tuningUsed);
        responseDto.setAmount(tuningAmount);
        responseDto.setUnusual(tuningUnusual);
        responseDto.setOther(tuningOther);
        list.add(responseDto);

        Double gpuTotal = 0.0, cpuTotal = 0.0, memoryTotal = 0.0;
        Integer storageTotal = 0;
        JSONObject gpuTypeTotal = new JSONObject();
        // Each specification sets the WHERE clause through query.where and returns null. The
        // findAll call then uses the clause placed on the query.
        Specification<Resource> resourceSpec = (Specification<Resource>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.or(
                    cb.equal(root.get("status"), 1),
                    cb.equal(root.get("status"), 2),
                    cb.equal(root.get("status"), 5),
                    cb.equal(root.get("status"), 6),
                    cb.and(cb.equal(root.get("status"), 4), cb.greaterThan(root.get("replicas"), 1))
                    ));
            // Resources and storages are matched by department id, while jobs, services and
            // experiments are matched by the department entity. Both refer to the same depId.
            lstPredicates.add(cb.equal(root.get("department").get("id"), depId));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            // Level 3 limits the totals to the caller's own items. Levels 1 and 2 see the whole
            // department, matching the count branch above. Any other level is treated like level 3
            // for counts but like 1 or 2 here, because only the value 3 adds the user filter.
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Resource> resources = resourceRepository.findAll(resourceSpec);
        if (resources != null && resources.size() > 0) {
            for (Resource resource: resources) {
                // A missing replica count is treated as 1, so the resource still contributes one
                // pack's worth of GPU, CPU and memory.
                Integer replicas = resource.getReplicas();
                if (replicas == null) {
                    replicas = 1;
                }
                PricePackage pack = resource.getPack();
                // A null GPU count adds nothing to either GPU total. Its charge item is never
                // read, so packs without a GPU need no GPU entity. Example: a pack with gpuNum 2
                // and replicas 3 adds 6 to gpuTotal and 6 to its charge-item entry.
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum() * replicas;
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    // The first resource of a charge item creates its entry, and later ones add to
                    // it. The cast to Integer relies on every value put into this object being an
                    // Integer product.
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * replicas);
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum() * replicas);
                    }
                }
                cpuTotal += pack.getCpuNum() * (replicas);
                memoryTotal += pack.getMemoryNum() * (replicas);
            }
        }
        Specification<Job> jobSpec = (Specification<Job>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            // The inner join drops jobs with no current version. The status filter applies to the
            // current version, but the loop below sums every non-deleted version of each matching
            // job.
            Join<Job, JobVersion> join = root.join("current", JoinType.INNER);
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.or(
                    cb.equal(join.get("status"), 1),
                    cb.and(cb.equal(join.get("status"), 0), cb.greaterThan(join.get("replicas"), 1))
                    ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Job> jobs = jobRepository.findAll(jobSpec);
        if (jobs != null && jobs.size() > 0) {
            for (Job job: jobs) {
                // Every undeleted version of the job adds its pack times its replicas. Example:
                // two versions with packs of 4 CPU at 2 replicas and 2 CPU at 1 replica add 10
                // CPU.
                List<JobVersion> versions = jobVersionRepository.getByJobAndDeleted(job, 0);
                if (versions != null) {
                    for (JobVersion version: versions) {
                        Integer replicas = version.getReplicas();
                        if (replicas == null) {
                            replicas = 1;
                        }
                        PricePackage pack = version.getPack();
                        gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum() * (replicas);
                        if (pack.getGpuNum() != null) {
                            String chargeItem = pack.getGpu().getChargeItem();
                            if (gpuTypeTotal.get(chargeItem) != null) {
                                Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                                gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * (replicas));
                            } else {
                                gpuTypeTotal.put(chargeItem, pack.getGpuNum() * (replicas));
                            }
                        }
                        cpuTotal += pack.getCpuNum() * (replicas);
                        memoryTotal += pack.getMemoryNum() * (replicas);
                    }
                }
            }
        }
        Specification<Service> serviceSpec = (Specification<Service>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.or(
                    cb.equal(root.get("current").get("status"), 1),
                    cb.equal(root.get("current").get("status"), 2),
                    cb.equal(root.get("current").get("status"), 3),
                    cb.equal(root.get("current").get("status"), 4),
                    cb.equal(root.get("current").get("status"), 5)
                    ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Service> services = serviceRepository.findAll(serviceSpec);
        if (services != null && services.size() > 0) {
            for (Service service: services) {
                // Services add their current version's pack once, with no replica multiplier.
                PricePackage pack = service.getCurrent().getPack();
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum();
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum());
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum());
                    }
                }
                cpuTotal += pack.getCpuNum();
                memoryTotal += pack.getMemoryNum();
            }
        }
        Specification<Experiment> experimentSpec = (Specification<Experiment>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.or(
                    cb.equal(root.get("status"), 0),
                    cb.equal(root.get("status"), 1),
                    cb.equal(root.get("status"), 4)
            ));
            lstPredicates.add(cb.equal(root.get("department"), dep));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Experiment> experiments = experimentRepository.findAll(experimentSpec);
        if (experiments != null && experiments.size() > 0) {
            for (Experiment experiment: experiments) {
                // Experiments add GPU, CPU and memory once for gpuTotal, cpuTotal and memoryTotal.
                // The per-type GPU entry is multiplied by the job version's replica count.
                PricePackage pack = experiment.getJobVersion().getPack();
                Integer replicas = experiment.getJobVersion().getReplicas();
                gpuTotal += pack.getGpuNum() == null ? 0 : pack.getGpuNum();
                if (pack.getGpuNum() != null) {
                    String chargeItem = pack.getGpu().getChargeItem();
                    if (gpuTypeTotal.get(chargeItem) != null) {
                        Integer gpuNum = (Integer) gpuTypeTotal.get(chargeItem);
                        gpuTypeTotal.put(chargeItem, gpuNum + pack.getGpuNum() * replicas);
                    } else {
                        gpuTypeTotal.put(chargeItem, pack.getGpuNum() * replicas);
                    }
                }
                cpuTotal += pack.getCpuNum();
                memoryTotal += pack.getMemoryNum();
            }
        }
        Specification<Storage> storageSpec = (Specification<Storage>) (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.equal(root.get("status"), 1));
            // Only status-1 storages add capacity. storageTotal is an Integer sum, reported with a
            // GB suffix.
            lstPredicates.add(cb.equal(root.get("department").get("id"), depId));
            if (domain != null) {
                lstPredicates.add(cb.equal(root.get("domain"), domain));
            }
            if (level == 3) {
                lstPredicates.add(cb.equal(root.get("user"), user));
            }

            Predicate[] p = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(p)));
            return null;
        };
        List<Storage> storages = storageRepository.findAll(storageSpec);
        if (storages != null && storages.size() > 0) {
            for (Storage storage: storages) {
                storageTotal += storage.getCapacity();
            }
        }

        // Totals are returned as strings. CPU is a bare Double, for example "6.0". GPU takes a
        // localized unit from the message bundle, and memory and storage take "GB".
        res.setCpuTotal(cpuTotal + "");
        res.setGpuTotal(gpuTotal + messageUtil.getMessage("msg.gpu.piece"));
        res.setGpuTypeTotal(gpuTypeTotal);
        res.setMemoryTotal(memoryTotal + "GB");
        res.setStorageTotal(storageTotal + "GB");
        res.setList(list);
        res.setCode(Constants.SC_OK);

        return res;
    }
}
