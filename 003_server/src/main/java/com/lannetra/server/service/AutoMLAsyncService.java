/*
 * Drives Katib hyperparameter experiments from async Spring calls. createExperiment prepares a
 * namespace named by the experiment guid and mounts the job version's storages there. It copies
 * the request into an experiment spec and fills the trial template from an existing framework job.
 * It then stores the dumped YAML on the entity and creates the resource. startExperiment later
 * recreates the experiment from that stored YAML, first deleting any existing one and waiting for
 * its deletion. Failures are written to the entity loaded inside the transaction as status -1 and
 * a message instead of being thrown.
 */
package com.lannetra.server.service;

import com.google.common.base.CaseFormat;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.dao.ExperimentParamsRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.ExperimentParams;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;
import com.lannetra.server.kubeflow.katib.V1beta1TrialParameterSpec;
import com.lannetra.server.kubeflow.katib.V1beta1TrialTemplate;
import com.lannetra.server.kubeflow.kfjob.V1MPIJob;
import com.lannetra.server.kubeflow.kfjob.V1MPIJobList;
import com.lannetra.server.kubeflow.kfjob.V1MXJob;
import com.lannetra.server.kubeflow.kfjob.V1MXJobList;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJob;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJobList;
import com.lannetra.server.kubeflow.kfjob.V1ReplicaSpec;
import com.lannetra.server.kubeflow.kfjob.V1TFJob;
import com.lannetra.server.kubeflow.kfjob.V1TFJobList;
import com.lannetra.server.model.request.ExperimentRequest;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.util.Watch;
import io.kubernetes.client.util.Watchable;
import io.kubernetes.client.util.Yaml;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"storageServiceFactory", "experimentRepository", "experimentParamsRepository", "jobVersionRepository"})))
public class AutoMLAsyncService {

    final StorageServiceFactory storageServiceFactory;
    final ExperimentRepository experimentRepository;

    final ExperimentParamsRepository experimentParamsRepository;
    final JobVersionRepository jobVersionRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncService.class);

    @Async
    @Transactional
    public void startExperiment(K8sFactory k8sFactory, Experiment expCmd) {
        // Only the id of the passed experiment is used; the entity is reloaded so that changes
        // happen within this transaction.
        final Experiment experiment = experimentRepository.findOne(expCmd.getId());
        // The Katib resource is always named "exp" inside the namespace named by the experiment
        // guid; null here means none exists yet, so only creation runs.
        V1beta1Experiment exp = (V1beta1Experiment) (Object) k8sFactory.experimentApi.get(experiment.getGuid(), "exp").getObject();
        try {
            if (null != exp) {
                k8sFactory.experimentApi.delete(experiment.getGuid(), "exp", K8sFactory.DELETE_OPTIONS);
                // Pods left in the namespace are removed along with the experiment resource.
                k8sFactory.deletePods(experiment.getGuid());

                // wait until the old experiment is deleted
                Watchable<V1beta1Experiment> watch = k8sFactory.experimentApi.watch(experiment.getGuid(), K8sFactory.LIST_OPTIONS);
                try {
                    // Blocks until a DELETED event arrives, because creating a new resource named
                    // "exp" while the old one still exists would conflict.
                    for (Watch.Response<V1beta1Experiment> item : watch) {
                        if ("DELETED".equals(item.type)) {
                            break;
                        }
                    }
                } finally {
                    watch.close();
                }
            }
            // This is the YAML that createExperiment dumped, so the recreated resource matches the
            // original definition.
            exp = (V1beta1Experiment) Yaml.load(experiment.getYaml());
            // throwsApiException turns an error response into an ApiException so it reaches the
            // catch below.
            k8sFactory.experimentApi.create(exp).throwsApiException();
        } catch (ApiException | IOException e) {
            // For API errors the server's response body is kept, because it carries the useful
            // detail; other errors keep their message.
            experiment.setMsg(e instanceof ApiException ? ((ApiException) e).getResponseBody() : e.getMessage());
            experiment.setStatus(-1);
            LOGGER.info(experiment.getMsg());
        }
    }


    @Async
    @Transactional
    public void createExperiment(Long expId, Long expParamId, ExperimentRequest dto) {
        Experiment exp = experimentRepository.findOne(expId);
        if (null == exp) {
            // Thrown before the try block, so no namespace is created or deleted and no status is
            // set.
            throw new BusinessException("exp not found " + expId);
        }
        String guid = exp.getGuid();
        Long domain = exp.getDomain().getId();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain);
            Map<String, String> labels = new HashMap<>(4);
            // This namespace label enables Katib's metrics collector injection for the pods in the
            // namespace.
            labels.put("katib.kubeflow.org/metrics-collector-injection", "enabled");
            k8sFactory.createNamespace(guid, exp.getUser().getGuid(), labels);

            JobVersion jobVersion = jobVersionRepository.findOne(dto.getJobVersionId());
            List<JobStorage> storages = jobVersion.getStorages();
            // Each storage of the job version is mounted into the new namespace through the
            // factory chosen by its storage type.
            if (!CollectionUtils.isEmpty(storages)) {
                for (JobStorage js : storages) {
                    Storage storage = js.getStorage();
                    storageServiceFactory.volumeMountEnv(storage.getType(), VolumeMountDto.builder()
                            .k8sFactory(k8sFactory).namespace(guid).storage(storage.getName())
                            .storageGuid(storage.getGuid()).build());
                }
            }

            // Fields of the request are copied by matching name into the Katib spec; the trial
            // template is completed below.
            V1beta1ExperimentSpec experimentSpec = BeanMapper.map(dto, V1beta1ExperimentSpec.class);

            makeTrialTemplate(k8sFactory, experimentSpec, jobVersion);

            // The name "exp" and namespace guid are exactly what startExperiment later looks up
            // and deletes.
            V1beta1Experiment experiment = new V1beta1Experiment()
                    .kind("Experiment")
                    .apiVersion("kubeflow.org/v1beta1")
                    .metadata(new V1ObjectMeta().name("exp").namespace(guid).putLabelsItem("ai.module", "automl"))
                    .spec(experimentSpec);
            // The dump is saved so that startExperiment can recreate the same resource without the
            // original request.
            String dump = Yaml.dump(experiment);
            exp.setYaml(dump);
            if (null != expParamId) {
                ExperimentParams params = experimentParamsRepository.findById(expParamId).orElse(null);
                params.setYaml(dump);
            }
            k8sFactory.experimentApi.create(experiment).throwsApiException();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            // Any failure deletes the namespace created above, which discards whatever was already
            // set up in it; a failed delete is only logged.
            try {
                FactoryCollection.k8sFactory(domain).deleteNamespace(guid);
            } catch (ApiException apiException) {
                LOGGER.info(apiException.getResponseBody());
            }
            exp.setStatus(-1);
            exp.setMsg(e.getMessage());
        }
    }

    // Chooses the job listing by the job version's framework type; an unknown type, or an empty
    // listing, leaves the trial template without a trial spec. Only the first job listed in the
    // namespace named by the job version guid is used.
    private void makeTrialTemplate(K8sFactory k8sFactory, V1beta1ExperimentSpec experimentSpec, JobVersion jobVersion) {
        V1beta1TrialTemplate trialTemplate = experimentSpec.getTrialTemplate();
        if (null == trialTemplate) {
            trialTemplate = new V1beta1TrialTemplate();
            experimentSpec.setTrialTemplate(trialTemplate);
        }
        if ("tensorflow".equals(jobVersion.getFrameType())) {
            List<V1TFJob> tfJobs = ((V1TFJobList) (Object) k8sFactory.tfJobApi.list(jobVersion.getGuid()).getObject()).getItems();
            if (!tfJobs.isEmpty()) {
                V1TFJob tfJob = tfJobs.get(0);
                // Clearing metadata and status keeps the existing job's name and runtime state out
                // of the template, so only its spec is reused for each trial.
                tfJob.metadata(null).status(null);
                Map<String, V1ReplicaSpec> tfReplicaSpecs = tfJob.getSpec().getTfReplicaSpecs();
                String primaryContainerName = trialParamSet(tfReplicaSpecs, experimentSpec);
                trialTemplate.primaryContainerName(primaryContainerName).setTrialSpec(tfJob);
            }
        } else if ("pytorch".equals(jobVersion.getFrameType())) {
            List<V1PyTorchJob> torchJobs = ((V1PyTorchJobList) (Object) k8sFactory.pyTorchJobApi.list(jobVersion.getGuid()).getObject()).getItems();
            if (!torchJobs.isEmpty()) {
                V1PyTorchJob torchJob = torchJobs.get(0);
                torchJob.metadata(null).status(null);
                Map<String, V1ReplicaSpec> torchReplicaSpecs = torchJob.getSpec().getPytorchReplicaSpecs();
                String primaryContainerName = trialParamSet(torchReplicaSpecs, experimentSpec);
                trialTemplate.primaryContainerName(primaryContainerName).setTrialSpec(torchJob);
            }
        } else if ("mxnet".equals(jobVersion.getFrameType())) {
            List<V1MXJob> mxJobs = ((V1MXJobList) (Object) k8sFactory.mxJobApi.list(jobVersion.getGuid()).getObject()).getItems();
            if (!mxJobs.isEmpty()) {
                V1MXJob mxJob = mxJobs.get(0);
                mxJob.metadata(null).status(null);
                Map<String, V1ReplicaSpec> mxReplicaSpecs = mxJob.getSpec().getMxReplicaSpecs();
                String primaryContainerName = trialParamSet(mxReplicaSpecs, experimentSpec);
                trialTemplate.primaryContainerName(primaryContainerName).setTrialSpec(mxJob);
            }
        } else if ("mpi".equals(jobVersion.getFrameType())) {
            List<V1MPIJob> mpiJobs = ((V1MPIJobList) (Object) k8sFactory.mpiJobApi.list(jobVersion.getGuid()).getObject()).getItems();
            if (!mpiJobs.isEmpty()) {
                V1MPIJob mpiJob = mpiJobs.get(0);
                mpiJob.metadata(null).status(null);
                Map<String, V1ReplicaSpec> mpiReplicaSpecs = mpiJob.getSpec().getMpiReplicaSpecs();
                String primaryContainerName = trialParamSet(mpiReplicaSpecs, experimentSpec);
                trialTemplate.primaryContainerName(primaryContainerName).setTrialSpec(mpiJob);
            }
        }
    }

    // Rewrites the arguments of every container in every replica and returns the name of the first
    // container seen, which becomes the primary container. Example with search parameter
    // "learning-rate" and args ["--learning-rate=0.1", "--batch=32"]: the result is
    // ["--train_dir=/tmp/", "--learning-rate=${trialParameters.learningRate}", "--batch=32"].
    private String trialParamSet(Map<String, V1ReplicaSpec> jobReplicaSpecs, V1beta1ExperimentSpec experimentSpec) {
        Collection<V1ReplicaSpec> values = jobReplicaSpecs.values();
        String containerName = null;
        for (V1ReplicaSpec replicaSpec : values) {
            // The automl label is put on the pod template of every replica.
            replicaSpec.getTemplate().getMetadata().putLabelsItem("ai.module", "automl");
            List<V1Container> containers = replicaSpec.getTemplate().getSpec().getContainers();
            for (V1Container container : containers) {
                if (null == containerName) {
                    containerName = container.getName();
                }
                List<String> newArgs = new ArrayList<>();
                // train_dir always comes first and points at /tmp/; log_dir is added only when the
                // original args mentioned it.
                newArgs.add("--train_dir=/tmp/");

                List<String> args = Optional.ofNullable(container.getArgs()).orElse(new ArrayList<>());
                boolean log_dir = args.stream().anyMatch(e -> e.contains("log_dir"));
                if (log_dir) {
                    newArgs.add("--log_dir=/tmp/");
                }

                // Original directory arguments are dropped so they are not passed twice; matching
                // is by substring.
                args.removeIf(arg -> arg.contains("train_dir") || arg.contains("log_dir"));

                // After the first container sets the trial parameters below, later containers take
                // the else branch and reuse that list.
                List<V1beta1TrialParameterSpec> trialParameters = experimentSpec.getTrialTemplate().getTrialParameters();
                if (null == trialParameters) {
                    List<V1beta1ParameterSpec> parameters = experimentSpec.getParameters();
                    if (null != parameters) {
                        trialParameters = new ArrayList<>(parameters.size());
                        for (V1beta1ParameterSpec parameter : parameters) {
                            // remove --name=value
                            args.removeIf(arg -> arg.contains(parameter.getName()));
                            // add  --name=${trialParameters.name}
                            newArgs.add("--" + parameter.getName() + "=${trialParameters." + CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, parameter.getName()) + "}");
                            // Reference equals the parameter name, so each trial parameter is
                            // bound to the search parameter of the same name.
                            trialParameters.add(new V1beta1TrialParameterSpec().name(parameter.getName()).reference(parameter.getName()));
                        }
                    }
                    // If the spec has no parameters, this stays null and every container repeats
                    // this branch, adding only the directory arguments.
                    experimentSpec.getTrialTemplate().setTrialParameters(trialParameters);
                } else {
                    for (V1beta1TrialParameterSpec parameter : trialParameters) {
                        // Any argument containing the parameter name is removed before the
                        // placeholder version is added.
                        args.removeIf(arg -> arg.contains(parameter.getName()));
                        // add  --name=${trialParameters.name}
                        newArgs.add("--" + parameter.getName() + "=${trialParameters." + CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL, parameter.getName()) + "}");
                    }
                }
                // Remaining original arguments follow the generated ones, keeping their order.
                newArgs.addAll(args);
                container.setArgs(newArgs);
            }
        }
        return containerName;
    }
}
