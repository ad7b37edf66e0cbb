/*
 * Soft-deletes everything a department owns and tears down the external state behind it.
 * deleteTeamResource walks the department's collections in a fixed order: resources, jobs,
 * services, storages, models, annotations, datasets, projects, Harbor projects, job params,
 * experiments, experiment params and materials. For each entity it sets deleted to 1 and, for many
 * of them, stamps the updater and time. Along the way it deletes Kubernetes namespaces, MinIO
 * objects and Harbor repositories, and closes open duration and materials records. Failures in
 * those external calls are logged or swallowed per item, so the database marking goes on.
 * deleteUser only removes a user's Harbor accounts.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.ExperimentParamsRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ReferTrialDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.ExperimentParams;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobParams;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.ReferTrialDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HarborFactory;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.utils.LogUtil;

import io.minio.MinioClient;
import io.minio.ObjectStat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Every public method runs in one transaction on the "transactionManager" bean. Changes to loaded
 * entities that are never passed to save, such as dataset or project resources, reach the database
 * only when that transaction commits. An exception that escapes a method rolls back every deleted
 * flag set earlier in the call.
 */
@Service
@Transactional(value = "transactionManager")
public class UserService {
    
    private static final Logger logger = Logger.getLogger(UserService.class);
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private ResourceRepository resourceRepository;
    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private ServiceDeployRecordRepository serviceDeployRecordRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private HarborProjectRepository harborProjectRepository;
    @Autowired
    private AnnotationRepository annotationRepository;
    @Autowired
    private ReferDurationRepository referDurationRepository;
    @Autowired
    private MLabProjectRepository projectRepository;
    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private JobParamsRepository jobParamsRepository;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private ExperimentParamsRepository experimentParamsRepository;
    @Autowired
    private ReferTrialDurationRepository referTrialDurationRepository;

    /**
     * Nothing happens unless isdeleteHarbor is true. Each HarborUser of the user is then removed
     * through a fresh HarborFactory, using the caller's ProductsApi. The first failure ends the
     * loop and is logged, so the user's later Harbor accounts are not attempted, and no exception
     * reaches the caller.
     */
    public void deleteUser(User user, String updater, boolean isdeleteHarbor, ProductsApi harborApi)
            throws ApiException {
        HarborFactory harborFactory = new HarborFactory();
        if (isdeleteHarbor) {
            try {
                for(HarborUser harborUser: user.getHarborUser()){
                    harborFactory.delHarborUser(user.getEmail(), harborUser.getHarborUsername(), harborApi);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("delete HarborUser [guid=" + user.getGuid() + " user.getEmail()=" + user.getEmail()
                        + "] " + e.getMessage());

            }
        }
    }

    /**
     * Returns the names of the resources, jobs, services and storages it marked, in that order.
     * For example, two resources, one job, no services and one storage give four names. Models,
     * annotations, datasets, projects and the other collections are marked deleted but never added
     * to the list.
     */
    public List<String> deleteTeamResource(String updater, OrgConfigDepartment dep) {

        List<String> resourceNames = new ArrayList<String>();
        for (Resource r : dep.getResources()) {
            resourceNames.add(r.getName());
            r.setUpdatedAt(new Date());
            // An empty updater is stored as null rather than as an empty string; the same rule is
            // applied to every entity below.
            r.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            r.setDeleted(1);
            try {
                // The namespace is named by the resource guid. A failure here is only logged, so
                // the resource stays marked deleted in the database.
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(r.getDomain().getId());
                k8sFactory.deleteNamespace(r.getGuid());
            } catch (Exception e) {
                logger.error("delete Storage [guid=" + r.getGuid() + " name=" + r.getName() + "] " + e.getMessage());
            }
            // In this method, refer type 0 marks resource durations, types 1, 3 and 4 mark
            // job-version durations and type 2 marks service durations. Each still-open duration
            // is given the current time as its end, so no interval is left running.
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(
                    r.getId(), 0);
            if (durations != null) {
                for (ReferDuration duration : durations) {
                    duration.setEnd(new Date());
                }
            }
            referDurationRepository.save(durations);

        }
        // Resources are saved in one batch after the loop, so their deleted flags are written
        // together.
        resourceRepository.save(dep.getResources());
        for (Job j : dep.getJobs()) {
            resourceNames.add(j.getName());
            j.setUpdatedAt(new Date());
            j.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            j.setDeleted(1);
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(j.getDomain().getId());

                // Only versions not yet deleted are visited, and each has its own namespace named
                // by its guid. An exception on one version skips that job's remaining versions,
                // but the job itself is still marked and saved.
                List<JobVersion> versions = jobVersionRepository.getByJobAndDeleted(j, 0);
                // The three duration types are fetched in one query with ReferTypeIn, instead of
                // one query per type.
                Integer[] types = {1, 3, 4};
                // One timestamp is shared by every duration closed for this job's versions.
                Date now = new Date();
                for (JobVersion version : versions) {
                    k8sFactory.deleteNamespace(version.getGuid());
                    List<ReferDuration> durations = referDurationRepository
                            .findByReferenceAndReferTypeInAndEndIsNull(version.getId(), types);
                    if (durations != null) {
                        for (ReferDuration duration : durations) {
                            duration.setEnd(now);
                        }
                    }
                    referDurationRepository.save(durations);
                    version.setDeleted(1);
                    jobVersionRepository.save(version);
                }

            } catch (Exception e) {
                // getCurrent() may be null, in which case the guid is logged as null.
                logger.error("delete Job [guid=" + (j.getCurrent() == null ? null : j.getCurrent().getGuid())
                        + " name=" + j.getName() + "] " + e.getMessage());
            }
        }
        jobRepository.save(dep.getJobs());

        for (com.lannetra.server.entity.Service service : dep.getServices()) {
            resourceNames.add(service.getName());
            service.setUpdatedAt(new Date());
            service.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            service.setDeleted(1);
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(service.getDomain().getId());
                // Every deploy record of the service is visited, whatever its deleted flag.
                // Durations are looked up by the service id with type 2, so the first record
                // closes them all, and the lookups for later records find none open.
                List<ServiceDeployRecord> svcDeploy = serviceDeployRecordRepository.findByService(service);
                for (ServiceDeployRecord svcDep : svcDeploy) {
                    k8sFactory.deleteNamespace(svcDep.getGuid());
                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(
                            service.getId(), 2);
                    if (durations != null) {
                        for (ReferDuration duration : durations) {
                            duration.setEnd(new Date());
                        }
                    }
                    referDurationRepository.save(durations);
                    svcDep.setDeleted(1);
                    serviceDeployRecordRepository.save(svcDep);
                }
            } catch (Exception e) {
                // As in the job handler, a null getCurrent() is logged as a null guid.
                logger.error("delete Model [guid=" + (service.getCurrent() == null ? null
                        : service.getCurrent().getGuid()) + " name=" + service.getName()
                        + "] " + e.getMessage());
            }
        }
        serviceRepository.save(dep.getServices());

        for (Storage s : dep.getStorages()) {
            resourceNames.add(s.getName());
            // The storage's links to resources, job versions and services are dropped before it is
            // saved with the deleted flag.
            s.setResources(null);
            s.setJobVersions(null);
            s.setServices(null);
            s.setUpdatedAt(new Date());
            s.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            s.setDeleted(1);
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(s.getDomain().getId());
                k8sFactory.deleteNamespace(s.getGuid());
            } catch (Exception e) {
                logger.error("delete Storage [guid=" + s.getGuid() + " name=" + s.getName() + "] " + e.getMessage());
            }
        }
        storageRepository.save(dep.getStorages());

        for (Model model : dep.getModels()) {
            model.setDeleted(1);

            try {
                for (ModelVersion modelVersion : model.getVersions()) {
                    try {
                        // The object key is the second and third segments of the path. For
                        // example, "x/a/b" splits into ["x","a","b"] and gives the key "a/b" in
                        // the "ai-model" bucket. Segment zero is ignored.
                        String[] split = modelVersion.getObsPath().split("/");
                        MinioClient minioClient = FactoryCollection.minioClient(model.getDomain().getId());
                        // The object is removed only after statObject succeeds. Any exception,
                        // including a path with fewer than three segments, is silently dropped.
                        ObjectStat stat = minioClient.statObject("ai-model", split[1] + "/" + split[2]);
                        if(null !=stat) {
                            minioClient.removeObject("ai-model", split[1] + "/" + split[2]);
                        }
                    } catch (Exception e) {
                    }
                    
                    // The version is marked deleted whatever happened in MinIO.
                    modelVersion.setDeleted(1);
                }
            } catch (Exception e) {

            }
        }
        modelRepository.save(dep.getModels());

        for (Annotation annotation : dep.getAnnotations()) {
            try {
                // Each annotation has a namespace named by its guid. On failure only the message
                // is logged, and the annotation is still marked deleted.
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
                k8sFactory.deleteNamespace(annotation.getGuid());
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            annotation.setDeleted(1);

        }
        annotationRepository.save(dep.getAnnotations());

        // A MinIO failure on one dataset is logged and does not stop later datasets from being
        // marked deleted. Nothing in this block saves them explicitly; the change persists only
        // through the transaction flush.
        try {
            //dataset 
            for(Dataset dataset:dep.getDatasets()){
                // Version paths are collected while the versions are marked, and the objects are
                // removed only after the dataset itself is flagged.
                List<String> objects = new ArrayList<String>();
                List<DatasetVersion> versions = dataset.getVersions();
                if (!CollectionUtils.isEmpty(versions)) {
                    for (DatasetVersion version : versions) {
                        objects.add(version.getObsPath());
                        version.setDeleted(1);
                    }
                }
                dataset.setDeleted(1);
                if (!CollectionUtils.isEmpty(objects)) {
                    // Dataset version paths are prefixes in the "ai-dataset" bucket; the objects under
                    // each are removed, and a failure is logged.
                    for (String object : objects) {
                        if (!StringUtils.isEmpty(object)) {
                            FactoryCollection.minioRemoveObjects(dataset.getDomain().getId(), "ai-dataset", object);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception that escapes the dataset loop is printed to standard error, and the
            // method carries on with projects.
            e.printStackTrace();
        }
        for (MLabProject pro : dep.getProjects()) {
            // A project without a resource only has its storages cleared and its deleted flag set.
            Resource resource = null;
            if(pro.getResource()!=null){
            	resource = pro.getResource();
            }
            if(null!=resource){
                Date now = new Date();
                resource.setUpdatedAt(now);
    
                // materials
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(),
                        0);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }
                // get Storage
    
                List<ResourceStorage> storages = resource.getStorages();
                if (null != storages && storages.size() > 0) {
                    for (ResourceStorage rs : storages) {
                        Storage storage = rs.getStorage();
                        // Only attached storages of type 2 get their type-2 materials closed and
                        // are marked deleted; other storage types are left untouched.
                        if (storage.getType() == 2) {
    
                            List<Materials> materials2 = materialsRepository
                                    .findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                            if (null != materials2) {
                                for (Materials material : materials2) {
                                    material.setLastedAt(now);
                                    material.setOperation(null);
                                }
                            }
                            storage.setDeleted(1);
                        }
                    }
                }
                try {
                    // A failure to delete the resource's namespace is swallowed silently.
                    FactoryCollection.k8sFactory(pro.getDomain().getId()).deleteNamespace(resource.getGuid());
                } catch (Exception e) {
    
                }
                List<ReferDuration> durations = referDurationRepository
                        .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                if (durations != null) {
                    for (ReferDuration duration : durations) {
                        duration.setEnd(now);
                    }
                }
    
                resource.setDeleted(1);
            }
            // The project's storage list is emptied before the project is saved, removing those
            // links.
            pro.getStorages().clear();
            pro.setDeleted(1);
        }
        projectRepository.save(dep.getProjects());

        for (HarborProject hp : dep.getHarborProjects()) {
            hp.setDeleted(1);
            hp.setUpdatedAt(new Date());
            hp.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            try {
                ProductsApi harborApi = FactoryCollection.harborApi(hp.getDomain().getId());
                // All repositories in the Harbor project are listed, and every tag in each is
                // deleted first, so the project is empty when it is itself deleted.
                List<Repository> repos = harborApi.repositoriesGet(hp.getProjectId().intValue(), null, null, null, null, null);
                if (null != repos) {
                    for (Repository r : repos) {
                        List<DetailedTag> hs = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                        if (null != hs) {
                            for (DetailedTag tag : hs) {
                                harborApi.repositoriesRepoNameTagsTagDelete(r.getName(), tag.getName());
                            }
                        }
                    }
                }
                // Any failure above skips the project deletion and is logged with its stack trace,
                // but the record stays marked deleted.
                harborApi.projectsProjectIdDelete(hp.getProjectId());
            } catch (Exception e) {
                logger.error("delete HarborProject [project_id=" + hp.getProjectId() + " project_name="
                        + hp.getProjectName() + "] " + e.getMessage());
                LogUtil.exception(logger, e);
            }
        }
        harborProjectRepository.save(dep.getHarborProjects());

        // Job params are saved one at a time inside the loop, unlike the batch saves above.
        for (JobParams jobParam : dep.getJobParams()) {
            jobParam.setDeleted(1);
            jobParam.setUpdatedAt(new Date());
            jobParam.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            jobParamsRepository.save(jobParam);
        }
        for (Experiment experiment:dep.getExperiments()) {
            experiment.setDeleted(1);
            experiment.setUpdatedAt(new Date());
            experiment.setUpdater(StringUtils.isEmpty(updater)? null : updater);
            try{
                // The namespace is deleted first. If it throws, the materials, the save and the
                // trial durations below are skipped, and the deleted flag persists only when the
                // transaction commits.
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(experiment.getDomain().getId());
                k8sFactory.deleteNamespace(experiment.getGuid());
                List<Materials> materials = materialsRepository
                        .findByResourceIdAndTypeAndLastedAtIsNull(experiment.getId(), 6);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(new Date());
                    }
                }
                experimentRepository.save(experiment);
                // Trial durations are matched by namespace, which here is the experiment guid,
                // rather than by id.
                List<ReferTrialDuration> durations = referTrialDurationRepository
                        .findByNamespaceAndEndIsNull(experiment.getGuid());
                if (durations != null) {
                    for (ReferTrialDuration duration : durations) {
                        duration.setEnd(new Date());
                    }
                }
            }catch (Exception e) {
                logger.error("delete experiment [experimentId=" + experiment.getId() + " experimentName = "+ experiment.getName() + "] "
                        + e.getMessage());
                LogUtil.exception(logger, e);
            }
        }
        for (ExperimentParams param:dep.getExperimentParams()){
            param.setDeleted(1);
            param.setUpdatedAt(new Date());
            param.setUpdater(StringUtils.isEmpty(updater) ? null : updater);
            experimentParamsRepository.save(param);
        }
        // Only materials still open get the current time as lastedAt; existing end times are kept.
        for (Materials m : dep.getMaterials()) {
            if (m.getLastedAt() == null) {
                m.setLastedAt(new Date());
            }
        }
        materialsRepository.save(dep.getMaterials());
        return resourceNames;
    }

}
