/*
 * Decides whether a price package run at a given replica count fits, first against free Kubernetes
 * node capacity and then against member, department and organization quotas. It also offers Harbor
 * image and label helpers, per-node free-resource summaries, Prometheus usage series for pods, and
 * a job's place in the wait queue. preJudgeSysResource walks schedulable nodes and subtracts the
 * container limits of live pods. It returns null when enough instances fit, or else a
 * JudgeResourceDto holding per-resource multiples and per-node leftovers. nodeFreeCalculate can
 * add back the resources of pods being scaled, and sysResourceInsufficientException turns the
 * shortfalls into a MessageJsonException. judgeResource and judgeScaleResource total what
 * resources, jobs, services, experiments and annotations already hold at each quota level, and
 * throw at the first level that is short.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.HarborLabelRepository;
import com.lannetra.server.dao.HarborProjectDeptRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dto.JudgeResourceDto;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.HarborLabel;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.model.response.DomainResourceModel;
import com.lannetra.server.model.response.RangeMetricModel;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose final fields are all filled through the Lombok all-args constructor; the
 * static LOGGER is left out of it. Adding a final field therefore adds a constructor parameter
 * that Spring must be able to resolve.
 */
@Service
@AllArgsConstructor
public class CommonService {
    /**
     * Looked up per node and domain to read the share of allocatable CPU and memory that may be
     * handed out; both capacity methods depend on a row existing for each schedulable node.
     */
    final K8sEngineRepository k8sEngineRepository;
    final HarborRepoTagRepository harborRepoTagRepository;
    final HarborProjectRepository harborProjectRepository;
    final HarborProjectDeptRepository harborProjectDeptRepository;
    final PriceRepository priceRepository;
    final DomainRepository domainRepository;
    final HarborLabelRepository harborLabelRepository;
    final DepUsersRepository depUsersRepository;
    /**
     * Used only by getHarborImage, to turn a failed Harbor tag lookup into a localized
     * BusinessException message.
     */
    final MessageUtil messageUtil;
    final DepUserQuotasRepository depUserQuotasRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final JobVersionRepository jobVersionRepository;
    final ServiceRepository serviceRepository;
    final ExperimentRepository experimentRepository;
    final PricePackageRepository pricePackageRepository;
    final DepQuotasRepository depQuotasRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final AnnotationRepository annotationRepository;
    /**
     * Written to only in domainResourceFree, which logs the Kubernetes response body of an
     * ApiException there instead of rethrowing it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonService.class);

    /**
     * 系统预判资源
     * @param dto ResourceIdentityDto
     * @return
     * @throws ApiException
     */
    public JudgeResourceDto preJudgeSysResource(ResourceIdentityDto dto) throws ApiException {
        // The method places instances node by node, and one instance must fit entirely on one
        // node. It returns null as soon as the running count reaches dto.getReplica(). A
        // JudgeResourceDto comes back only when the whole cluster falls short, and it carries the
        // per-resource counts and per-node leftovers that sysResourceInsufficientException and
        // nodeFreeCalculate read.
        Domain domain = dto.getDomain();
        PricePackage pack = dto.getPack();
        Long domainId = domain.getId();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

        // Builds the comma-separated label selector handed to schedulableNodes. A whole-card pack
        // yields "gpu=<chargeItem>,gpushare=false", a split pack ends in "gpushare=true", a vgpu
        // pack ends in "gpushare=vgpu", and a pack with no GPUs yields "machine=x86".
        StringBuilder sbLabel = new StringBuilder();
        // packType selects every later GPU branch: -1 means no GPU, 0 vgpu sharing, 1 whole cards
        // and 2 split cards. It is also copied into the result, so nodeFreeCalculate and
        // sysResourceInsufficientException make the same choice.
        int packType = 0;
        String gpuType = null;
        Integer gpuShareSlice = null;
        // A pack counts as a GPU pack only when gpuNum is set and above zero. A null or zero
        // gpuNum takes the CPU-only branch even if the pack carries a GPU price.
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            // 包含GPU资源
            gpuType = pack.getGpu().getChargeItem();
            // The GPU charge item serves both as the node label value and, in the split case, as
            // the key for looking up the domain price.
            sbLabel.append("gpu=").append(gpuType).append(",gpushare=");

            // A slice of 0 selects vgpu sharing and a slice of 1 selects whole cards. Every other
            // slice value, such as 2 or 4, falls through to the split branch.
            if (pack.getSlice() == 0) {
                // vgpu共享
                sbLabel.append("vgpu");
            } else if (pack.getSlice() == 1) {
                // 整卡使用
                sbLabel.append("false");
                packType = 1;
            } else {
                // GPU拆分使用
                sbLabel.append("true");
                // A split pack needs the factory to report a minimum shared-GPU memory for this
                // GPU type in this domain. When it reports none, the request fails at once with
                // msg.sys.resource.insufficient, before any node is read.
                if (null == k8sFactory.getMinMemoryOfSharedGPU(gpuType, domainId)) {
                    throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.sys.resource.insufficient");
                }
                // The domain's non-deleted price for this GPU type supplies shareSlice, the number
                // of slots one physical card is counted as. Each node's shared-card count is
                // multiplied by it below.
                Price gpuPrice = priceRepository.findByDomainAndChargeItemAndDeleted(domain, gpuType, 0);
                gpuShareSlice = gpuPrice.getShareSlice();
                packType = 2;
            }
        } else {
            // CPU-only packs keep gpuQuantity, gpuNum and gpuMultiple at zero, and the per-node
            // minimum then ignores GPUs.
            packType = -1;
            sbLabel.append("machine=x86");
        }

        // The four counters add up per-node instance counts across all nodes visited. allMultiple
        // adds the per-node minimum of the resources, so it can be smaller than every
        // single-resource counter.
        int allMultiple = 0; // 系统可提供的最大运行实例个数
        int cpuMultiple = 0; // cpu可提供的最大运行实例个数
        int memMultiple = 0; // 内存可提供的最大运行实例个数
        int gpuMultiple = 0; // GPU可提供的最大运行实例个数
        // machineFree maps each visited node name to what is left of gpu, cpu and memory (whole
        // GiB) after placing that node's instances. It is the map nodeFreeCalculate later adds to.
        Map<String, Map<String, Integer>> machineFree = new HashMap<>(8);
        CoreV1Api coreV1Api = k8sFactory.coreV1Api;
        // Only nodes that match the selector are considered. Nodes of another GPU type or share
        // mode never enter the count.
        List<V1Node> nodes = k8sFactory.schedulableNodes(sbLabel.toString());
        GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);

        for (V1Node node : nodes) {
            // 获取可分配的 cpu, memory, gpu(整卡, 拆分)
            Map<String, Quantity> allocatable = node.getStatus().getAllocatable();
            // For CPU-only packs gpuQuantity stays 0 and none of the GPU branches below run.
            int gpuQuantity = 0;
            // GPU拆分
            if (packType == 2) {
                // In split mode the node's capacity is its shared-card count times shareSlice. For
                // example, 2 cards with a shareSlice of 4 give 8 slots.
                Quantity gpuNum = allocatable.get(gpuConfig.getGpuShareKeyNum());
                gpuQuantity = gpuNum.getNumber().intValue() * gpuShareSlice;
            } else if (packType == 1) {
                // 整卡使用
                Quantity nvidiaGPU = allocatable.get(gpuConfig.getGpuKey());
                // Whole-card nodes without the GPU resource, or reporting zero of it, are skipped
                // completely. They add nothing to any counter and get no machineFree entry.
                if (null == nvidiaGPU || nvidiaGPU.getNumber().intValue() == 0) {
                    continue;
                }
                gpuQuantity = nvidiaGPU.getNumber().intValue();
            } else if (packType == 0) {
                // vgpu 使用
                Quantity nvidiaGPU = allocatable.get(gpuConfig.getGpuKeyVgpu());
                // The vgpu case mirrors the whole-card case but reads the vgpu resource key, again
                // skipping nodes that report none.
                if (null == nvidiaGPU || nvidiaGPU.getNumber().intValue() == 0) {
                    continue;
                }
                gpuQuantity = nvidiaGPU.getNumber().intValue();
            }

            // The node's K8sEngine row limits how much allocatable CPU and memory may be promised.
            // A null percentage falls back to 0.70.
            String nodeName = node.getMetadata().getName();
            K8sEngine k8sEngine = k8sEngineRepository.findByNodeAndDomain(nodeName, domain);
            double percent_cpu = k8sEngine.getResourceCpuPercent() == null ? 0.70 : k8sEngine.getResourceCpuPercent();
            double percent_mem = k8sEngine.getResourceMemPercent() == null ? 0.70 : k8sEngine.getResourceMemPercent();
            // Allocatable cores are truncated to an int before scaling, and the product is
            // truncated again. For example, 16 cores at 0.70 gives 11.2, so 11; 15.5 cores becomes
            // 15, times 0.70 gives 10.5, so 10.
            int cpu = (int) (allocatable.get("cpu").getNumber().intValue() * percent_cpu);
            // Memory stays in bytes here. It is converted to whole GiB only when per-instance
            // counts and leftovers are computed.
            long memory = (long) (allocatable.get("memory").getNumber().longValue() * percent_mem);

            // The field selector lists every pod on this node, in any namespace, whose phase is
            // neither Succeeded nor Failed. Pending and Running pods therefore both use up
            // capacity.
            List<V1Pod> pods = coreV1Api.listPodForAllNamespaces(null, null, "status.phase!=Succeeded,status.phase!=Failed,spec.nodeName=" + nodeName, null, null, null, null, null, null, null).getItems();
            for (V1Pod pod : pods) {
                // Only pods in namespaces whose name is exactly 32 characters long are subtracted.
                // Pods in any other namespace do not reduce the budget.
                if (pod.getMetadata().getNamespace().length() != 32) {
                    continue;
                }
                List<V1Container> containers = pod.getSpec().getContainers();
                for (V1Container container : containers) {
                    // Usage is taken from container limits, not requests. A container with no
                    // limits map costs nothing, and each container of a pod is charged separately.
                    Map<String, Quantity> limits = container.getResources().getLimits();
                    if (limits != null) {
                        // Quantity numbers are decimals truncated by intValue, so a 1500m CPU
                        // limit subtracts 1 core and a 500m limit subtracts none.
                        cpu -= limits.get("cpu") != null ? limits.get("cpu").getNumber().intValue() : 0;
                        memory -= limits.get("memory") != null ? limits.get("memory").getNumber().longValue() : 0;
                        // In split mode each container whose limits name the shared-memory key
                        // uses exactly one slot, whatever amount it asks for. Whole-card and vgpu
                        // modes subtract the limit's value.
                        if (packType == 2) {
                            gpuQuantity -=  limits.get(gpuConfig.getGpuShareKeyMem()) != null ? 1 : 0;
                        } else if (packType == 1) {
                            gpuQuantity -= limits.get(gpuConfig.getGpuKey()) != null ? limits.get(gpuConfig.getGpuKey()).getNumber().intValue() : 0;
                        } else if (packType == 0) {
                            gpuQuantity -= limits.get(gpuConfig.getGpuKeyVgpu()) != null ? limits.get(gpuConfig.getGpuKeyVgpu()).getNumber().intValue() : 0;
                        }
                    }
                }
            }

            // 扩缩容时使用, 需要补充释放的资源
            if (null != dto.getScaleFree() && dto.getScaleFree().containsKey(nodeName)) {
                // scaleFree holds, per node, what an existing workload will give back when it is
                // rescaled. Adding it lets the workload's own usage count as free on the nodes it
                // occupies.
                Map<String, Integer> scaleResource = dto.getScaleFree().get(nodeName);
                cpu += scaleResource.get("cpu");
                // Released memory arrives in whole GiB and is scaled to bytes to match the running
                // value. For example, 8 becomes 8 × 1024³ = 8,589,934,592.
                memory += scaleResource.get("memory") * 1024L * 1024 * 1024;
                // Released GPUs are added only for GPU packs, and only when the map carries a gpu
                // entry.
                if (packType > -1 && scaleResource.containsKey("gpu")) {
                    gpuQuantity += scaleResource.get("gpu");
                }
            }
            // Integer division floors the count and max clamps it at 0 on nodes already
            // over-committed. For example, 11 usable cores minus 3 in limits leaves 8, which gives
            // 2 instances of a 4-core pack.
            int cpuNum = Integer.max(cpu / pack.getCpuNum(), 0);
            cpuMultiple += cpuNum;
            // Bytes are floored to whole GiB before dividing by the pack's memory. For example,
            // 45,000,000,000 bytes is 41 GiB, which gives 5 instances of an 8 GiB pack.
            int memNum = Integer.max((int) (memory / 1024 / 1024 / 1024 / pack.getMemoryNum()), 0);
            memMultiple += memNum;
            int gpuNum = 0;
            // GPU packs divide the remaining slots or cards by the pack's gpuNum. For example, 3
            // free cards and gpuNum 1 give 3 instances.
            if (packType > -1) {
                gpuNum = gpuQuantity / pack.getGpuNum();
            }
            gpuMultiple += gpuNum;

            // A node can host only as many instances as its scarcest resource allows. For example,
            // cpuNum 2, memNum 5 and gpuNum 1 give 1.
            int min = packType > -1 ?  Integer.min(gpuNum, Integer.min(cpuNum, memNum))
                    : Integer.min(cpuNum, memNum);
            allMultiple += min;
            // Returning null means the request fits, and callers treat null as success. The nodes
            // after this one are not read, so the counters and machineFree are complete only when
            // the loop runs to the end.
            if (allMultiple >= dto.getReplica()) {
                return null;
            }
            // The leftover is what remains after placing min instances on this node. For example,
            // 3 cards, 8 cores and 41 GiB with a 1-card, 4-core, 8 GiB pack and min 1 leave gpu 2,
            // cpu 4 and memory 33.
            Map<String, Integer> nodeFree = new HashMap<>(8);
            // A null pack gpuNum counts as 0 here, so CPU-only nodes record their untouched
            // gpuQuantity, which is 0.
            nodeFree.put("gpu", gpuQuantity - (null == pack.getGpuNum() ? 0 : pack.getGpuNum() * min));
            nodeFree.put("cpu", cpu - pack.getCpuNum() * min);
            // Memory is stored in whole GiB to match pack.getMemoryNum(), the units that
            // nodeFreeCalculate adds back.
            nodeFree.put("memory", (int) (memory / 1024 / 1024 / 1024) - pack.getMemoryNum() * min);
            machineFree.put(nodeName, nodeFree);
        }
        // Reached only when the sum over all nodes stays below the requested replica count. The
        // replica, name, guid and operate values are copied so the exception text can be built
        // from this object alone.
        JudgeResourceDto judgeResourceDto = new JudgeResourceDto();
        judgeResourceDto.setCpuMultiple(cpuMultiple);
        judgeResourceDto.setAllMultiple(allMultiple);
        judgeResourceDto.setGpuType(gpuType);
        judgeResourceDto.setMachineFree(machineFree);
        judgeResourceDto.setMemMultiple(memMultiple);
        judgeResourceDto.setPackType(packType);
        judgeResourceDto.setGpuMultiple(gpuMultiple);
        judgeResourceDto.setReplica(dto.getReplica());
        judgeResourceDto.setName(dto.getName());
        judgeResourceDto.setGuid(dto.getGuid());
        judgeResourceDto.setOperate(dto.getOperate());
        return judgeResourceDto;
    }

    /**
     * judgeResourceDto中的machineFree重新计算
     * @param pods 被扩或缩的pod
     * @param jrd judgeResourceDto
     * @param pack_ 扩缩前pod的pack
     * @param pack 扩或缩的目标pack
     */
    public void nodeFreeCalculate(List<V1Pod> pods, JudgeResourceDto jrd, PricePackage pack_, PricePackage pack) {
        // The pods being rescaled still hold the resources of their old pack pack_, and the same
        // map object read from jrd is updated in place. Their share is added back to each pod's
        // node before the counts are recomputed for the target pack.
        Map<String, Map<String, Integer>> machineFree = jrd.getMachineFree();
        // packType comes from preJudgeSysResource, so CPU-only requests (-1) never touch the gpu
        // leftover.
        Integer packType = jrd.getPackType();
        // 缩容后增加扩容时的空闲资源
        for (V1Pod pod : pods) {
            String nodeName = pod.getSpec().getNodeName();
            // A node with no entry gets zeros before the pod's share is added. Such nodes include
            // whole-card or vgpu nodes that preJudgeSysResource skipped for lacking the GPU
            // resource.
            Map<String, Integer> nodeFree = machineFree.computeIfAbsent(nodeName, k -> {
                Map<String, Integer> map = new HashMap<>(8);
                map.put("gpu", 0);
                map.put("cpu", 0);
                map.put("memory", 0);
                return map;
            });
            if (packType > -1) {
                // Each pod adds one copy of the old pack. For example, two pods on node n1 with a
                // 1-card pack_ raise n1's gpu leftover by 2.
                nodeFree.put("gpu", nodeFree.get("gpu") + pack_.getGpuNum());
            }
            // CPU is added in cores and memory in GiB, the same units machineFree was filled with.
            nodeFree.put("cpu", nodeFree.get("cpu") + pack_.getCpuNum());
            nodeFree.put("memory", nodeFree.get("memory") + pack_.getMemoryNum());
            machineFree.put(nodeName, nodeFree);
        }

        // 重新计算资源可部署个数
        int cpuMultiple = jrd.getAllMultiple();
        int memMultiple = jrd.getAllMultiple();
        int gpuMultiple = jrd.getAllMultiple();
        int allMultiple = jrd.getAllMultiple();
        // Each multiple starts from the instances already placed in preJudgeSysResource, and the
        // leftovers of every node are then added on top.
        for (Map<String, Integer> value : machineFree.values()) {
            // Leftovers are floored per node. For example, 4 free cores plus 2 pods × 2 cores
            // gives 8, so 2 instances of a 4-core target pack.
            int cpuNum = value.get("cpu") / pack.getCpuNum();
            cpuMultiple += cpuNum;
            // Memory leftovers are already whole GiB, so they are divided directly by the target
            // pack's memory.
            int memNum = value.get("memory") / pack.getMemoryNum();
            memMultiple += memNum;
            int gpuNum = 0;
            if (packType > -1) {
                // gpuMultiple grows only for GPU packs. For CPU-only requests it stays at the
                // starting allMultiple.
                gpuNum = value.get("gpu") / pack.getGpuNum();
                gpuMultiple += gpuNum;
            }

            // A node adds to allMultiple only if it can hold at least one whole instance on every
            // resource. For example, cpu 8 and memory 0 still raise cpuMultiple by 2 but leave
            // allMultiple unchanged.
            if ((packType > -1 && gpuNum < 1) || cpuNum < 1 || memNum < 1) {
                continue;
            }

            // As in preJudgeSysResource, the node contributes the smallest of its per-resource
            // counts.
            allMultiple += packType > -1 ?  Integer.min(gpuNum, Integer.min(cpuNum, memNum))
                    : Integer.min(cpuNum, memNum);
        }
        // The recomputed counts are set back on jrd, so a later sysResourceInsufficientException
        // call judges the scaling case with these values.
        jrd.setCpuMultiple(cpuMultiple);
        jrd.setMemMultiple(memMultiple);
        jrd.setGpuMultiple(gpuMultiple);
        jrd.setAllMultiple(allMultiple);
    }

    /**
     * 系统资源不足时抛出的异常
     * @param jrd JudgeResourceDto
     */
    public void sysResourceInsufficientException(JudgeResourceDto jrd) {
        // Collects the message codes for every resource whose counter is below the replica count,
        // in the order gpu, cpu, memory, with msg.comma between neighbours. For example, short GPU
        // and memory give ["msg.gpu", "msg.comma", "msg.memory"].
        List<String> codes = new ArrayList<>(6);
        // GPUs are checked only when packType is 0, 1 or 2, so CPU-only requests never report
        // msg.gpu.
        if (jrd.getPackType() > -1 && jrd.getGpuMultiple() < jrd.getReplica()) {
            codes.add("msg.gpu");
        }
        // The comma goes in only when a code is already present, so the list never starts with
        // msg.comma.
        if (jrd.getCpuMultiple() < jrd.getReplica()) {
            if (codes.size() > 0) {
                codes.add("msg.comma");
            }
            codes.add("msg.cpu");
        }
        if (jrd.getMemMultiple() < jrd.getReplica()) {
            if (codes.size() > 0) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The exception can fail to fire even when allMultiple was short. For example, one node
        // with only spare CPU and another with only spare memory can raise each counter to the
        // replica count while the per-node minimum stays 0. The operate value is placed inside the
        // key, "msg.sys.resource.<operate>.insufficient.info".
        if (!codes.isEmpty()) {
            throw new MessageJsonException(jrd.getName(), jrd.getGuid(),
                    String.format("msg.sys.resource.%s.insufficient.info", jrd.getOperate()),
                    codes.toArray(new String[0]));
        }
    }

    /**
     * Starts from the projects the user owns in this department and domain, then appends every
     * project linked to the department through HarborProjectDept in the same domain. Owned
     * projects come first, then linked ones in link order, with no project id repeated.
     */
    public List<HarborProject> harborProjects(Long domainId, Long depId, Long userId) {
        //  owner_id=user_id 属于自己的
        List<HarborProject> projectList = harborProjectRepository.findByDepartmentIdAndOwnerIdAndDomainId(depId, userId, domainId);
        // The department links are not filtered by domain here. The domain filter comes from the
        // project lookup that follows.
        List<HarborProjectDept> harborProjectDeptList = harborProjectDeptRepository.findByDepartmentId(depId);
        for (HarborProjectDept dept : harborProjectDeptList) {
            HarborProject project = harborProjectRepository.findByProjectIdAndDomainId(dept.getProjectId(), domainId);
            // Links whose project does not exist in this domain are dropped, and a project already
            // in the list, by id, is not added twice.
            if (null != project && projectList.stream().noneMatch(e -> project.getId().equals(e.getId()))) {
                projectList.add(project);
            }
        }
        // The list returned is the repository's own list with the linked projects appended to it.
        return projectList;
    }

    /**
     * Reads one tag of a repository from the domain's Harbor API. Any Harbor ApiException becomes
     * a BusinessException with the localized msg.repo.project.repository.not.exist text, so
     * callers see that single outcome for every Harbor failure.
     */
    public DetailedTag getHarborImage(Long domainId, String repo, String tag) {
        try {
            return FactoryCollection.harborApi(domainId).repositoriesRepoNameTagsTagGet(repo, tag);
        } catch (com.lannetra.server.harbor.ApiException e) {
            // The original Harbor exception is not passed on as a cause, so only the message
            // reaches the caller.
            throw new BusinessException(messageUtil.getMessage("msg.repo.project.repository.not.exist"));
        }
    }

    /**
     * Adds the global "active" label to a tag only if the tag has no label by that name yet, so
     * repeated calls do not post it twice. Harbor errors from the lookup or the post reach the
     * caller.
     */
    public void imageActive(Long domainId, String repo, DetailedTag tag) throws com.lannetra.server.harbor.ApiException {
        // Each call fetches the domain's Harbor client from FactoryCollection, so two domains can
        // use different Harbor endpoints.
        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        // 为镜像添加active标签
        if (tag.getLabels().stream().noneMatch(l -> "active".equals(l.getName()))) {
            // This uses the first global label found by the name "active"; without one the tag
            // is left as it is.
            List<Label> labels = productsApi.labelsGet("g", "active", 0L, null ,null);
            // With no "active" label defined, the method returns quietly and leaves the tag
            // unchanged.
            if (labels.isEmpty()) {
                return;
            }
            // The label object is attached as Harbor returned it, by the tag's name within the
            // repository.
            productsApi.repositoriesRepoNameTagsTagLabelsPost(repo, tag.getName(), labels.get(0));
        }
    }

    /**
     * Removes the "active" label from a tag by the id of the first global label with that name.
     * Unlike imageActive it does not first check whether the tag carries the label.
     */
    public void imageInActive(Long domainId, String repo, String tag) throws com.lannetra.server.harbor.ApiException {
        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        // 移除镜像的active标签
        List<Label> labels = productsApi.labelsGet("g", "active", 0L, null ,null);
        if (labels.isEmpty()) {
            return;
        }
        // When no such label exists the method has returned already, and nothing is deleted.
        productsApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(repo, tag, labels.get(0).getId());
    }

    /**
     * Returns the names of the domain's HarborLabel rows of type 0, in repository order.
     */
    public List<String> getFrames(Long domainId) {
        List<HarborLabel> frameLabels = harborLabelRepository.findByTypeAndDomainId(0, domainId);
        return frameLabels.stream().map(HarborLabel::getName).collect(Collectors.toList());
    }

    /**
     * Same type-0 names as getFrames, narrowed to rows whose jobAble flag is 1.
     */
    public List<String> getJobFrames(Long domainId) {
        List<HarborLabel> frameLabels = harborLabelRepository.findByTypeAndJobAbleAndDomainId(
                0, 1, domainId);
        return frameLabels.stream().map(HarborLabel::getName).collect(Collectors.toList());
    }

    /**
     * Returns the names of the domain's HarborLabel rows of type 1; only the type filter differs
     * from getFrames.
     */
    public List<String> getFeatureLabels(Long domainId) {
        List<HarborLabel> frameLabels = harborLabelRepository.findByTypeAndDomainId(1, domainId);
        return frameLabels.stream().map(HarborLabel::getName).collect(Collectors.toList());
    }

    /**
     * Passing a null namespace excludes no namespace, so every pod in a 32-character namespace
     * counts as used.
     */
    public JSONObject domainResourceFree(Long domainId) {
        return domainResourceFree(domainId, null);
    }

    /**
     * Reports, for every schedulable node regardless of labels, the free GPU slots or cards, cores
     * and whole GiB left after the usage percentages and the limits of live pods, plus totals over
     * all nodes. Pods in the given namespace are not subtracted, so a caller's own workload shows
     * as free. A Kubernetes ApiException is logged, and the totals and list built so far are still
     * returned.
     */
    public JSONObject domainResourceFree(Long domainId, String namespace) {
        // The domain entity is needed only for the K8sEngine and Price lookups keyed by it.
        Domain domain = domainRepository.findOne(domainId);
        List<DomainResourceModel> list = new ArrayList<>();
        // Totals add the clamped per-node values, so an over-committed node adds 0 rather than a
        // negative number.
        int cpuTotal = 0, gpuTotal = 0, memoryTotal = 0;
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            // Called without a selector, unlike preJudgeSysResource, so CPU and GPU nodes of every
            // type are listed.
            List<V1Node> v1Nodes = k8sFactory.schedulableNodes();
            GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
            for (V1Node node : v1Nodes) {
                DomainResourceModel model = new DomainResourceModel();
                model.setNodeName(node.getMetadata().getName());
                // The node's gpu label becomes the model's GPU type; it is also the charge item
                // used for the split-mode price and the vgpu count.
                model.setGpuType((String) node.getMetadata().getLabels().get("gpu"));
                String gpuShare = (String) node.getMetadata().getLabels().get("gpushare");
                // A missing or empty gpushare label is reported as "false". A CPU node then goes
                // down the whole-card branch, finds no GPU key and keeps gpu at 0.
                model.setGpuShare(Strings.isNullOrEmpty(gpuShare)?"false":gpuShare);
                String machine = node.getMetadata().getLabels().get("machine");
                // An empty machine label is stored as null, not as an empty string.
                model.setMachine(Strings.isNullOrEmpty(machine)?null:machine);

                Map<String, Quantity> allocatable = node.getStatus().getAllocatable();
                int gpu = 0;
                // Split nodes count shared cards times the domain price's shareSlice, for example
                // 2 × 4 = 8 slots, as in preJudgeSysResource.
                if ("true".equals(model.getGpuShare())) {
                    // This price lookup runs once per split node in the loop.
                    Price gpuPrice = priceRepository.findByDomainAndChargeItemAndDeleted(domain, model.getGpuType(), 0);
                    gpu = allocatable.get(gpuConfig.getGpuShareKeyNum()).getNumber().intValue() * gpuPrice.getShareSlice();
                }else if("false".equals(model.getGpuShare())&&allocatable.containsKey(gpuConfig.getGpuKey())) {
                    gpu = allocatable.get(gpuConfig.getGpuKey()).getNumber().intValue();
                }else if("vgpu".equals(model.getGpuShare())&&allocatable.containsKey(gpuConfig.getGpuKeyVgpu())){
                    // vgpu capacity is reported only when the factory's vgpu count for this GPU
                    // type is above zero; otherwise gpu stays 0 even if the node lists the
                    // resource.
                    if(k8sFactory.vgpuCount(model.getGpuType()).intValue() > 0) {
                        gpu = allocatable.get(gpuConfig.getGpuKeyVgpu()).getNumber().intValue();
                    }
                }
                K8sEngine k8sEngine = k8sEngineRepository.findByNodeAndDomain(node.getMetadata().getName(), domain);
                // The same 0.70 fallback as preJudgeSysResource applies when the node's engine row
                // has no percentage.
                double percent_cpu = k8sEngine.getResourceCpuPercent() == null ? 0.70 : k8sEngine.getResourceCpuPercent();
                double percent_mem = k8sEngine.getResourceMemPercent() == null ? 0.70 : k8sEngine.getResourceMemPercent();
                int cpu = 0;
                long memory = 0L;
                if (allocatable.containsKey("cpu")) {
                    // Unlike preJudgeSysResource this scales the decimal value before truncating.
                    // For example, 15.5 cores × 0.70 = 10.85 gives 10. A missing cpu or memory key
                    // leaves the value at 0.
                    cpu = (int) (allocatable.get("cpu").getNumber().doubleValue() * percent_cpu);
                }
                if (allocatable.containsKey("memory")) {
                    memory = (long) (allocatable.get("memory").getNumber().doubleValue() * percent_mem);
                }

                // The same field selector as preJudgeSysResource: live pods of any namespace
                // scheduled on this node.
                V1PodList podList = k8sFactory.coreV1Api.listPodForAllNamespaces(null, null,"status.phase!=Succeeded,status.phase!=Failed,spec.nodeName="+node.getMetadata().getName(), null, null, null, null, null, null, null);
                List<V1Pod> pods = podList.getItems();
                for(V1Pod pod : pods){
                    String ns = pod.getMetadata().getNamespace();
                    // A pod is charged only if its namespace has 32 characters and differs from
                    // the namespace argument.
                    if(ns.length() == 32 && !ns.equals(namespace)) {
                        List<V1Container> containers = pod.getSpec().getContainers();
                        for (V1Container container : containers) {
                            Map<String, Quantity> limits = container.getResources().getLimits();
                            if(limits != null) {
                                cpu -= limits.get("cpu") != null ? limits.get("cpu").getNumber().intValue() : 0;
                                memory -= limits.get("memory") != null ? limits.get("memory").getNumber().longValue() : 0;
                                if("false".equals(model.getGpuShare())) {
                                    gpu -= limits.get(gpuConfig.getGpuKey()) != null ? limits.get(gpuConfig.getGpuKey()).getNumber().intValue() : 0;
                                }else if("true".equals(model.getGpuShare())){
                                    // As in preJudgeSysResource, a split-mode container uses one
                                    // slot when its limits name the shared-memory key, whatever
                                    // the amount.
                                    gpu -= limits.get(gpuConfig.getGpuShareKeyMem()) != null ? 1 : 0;
                                }else if("vgpu".equals(model.getGpuShare())) {
                                    gpu -= limits.get(gpuConfig.getGpuKeyVgpu()) != null ? limits.get(gpuConfig.getGpuKeyVgpu()).getNumber().intValue() : 0;
                                }
                            }
                        }
                    }
                }

                // Negative remainders are clamped to 0, and memory is floored to whole GiB. For
                // example, 30,000,000,000 bytes is reported as 27.
                model.setGpuNum(Math.max(gpu, 0));
                model.setCpuNum(Math.max(cpu, 0));
                // The clamped GiB value is also what memoryTotal adds up.
                model.setMemoryNum((int) (Math.max(memory, 0)/1024/1024/1024));
                gpuTotal += model.getGpuNum();
                cpuTotal += model.getCpuNum();
                memoryTotal += model.getMemoryNum();
                list.add(model);
            }
        } catch (ApiException e) {
            // The node being processed when the error happened, and all later nodes, are missing
            // from resource_list.
            LOGGER.error(e.getResponseBody(), e);
        }

        // The JSON keys are cpu, memory (GiB), gpu and resource_list, one DomainResourceModel per
        // node read.
        JSONObject object = new JSONObject();
        object.put("cpu", cpuTotal);
        object.put("memory", memoryTotal);
        object.put("gpu", gpuTotal);
        object.put("resource_list", list);
        return object;
    }

    /**
     * The pack times the replica count must fit the remaining quota at the member level (only for
     * department users of type 3), then at the department level, then at the organization level.
     * Remaining quota is the quota minus what existing resources, jobs, services, experiments and
     * annotations already hold, clamped at 0. The first level that falls short throws
     * msg.resource.range.illegal, naming the level and the short resources; the method returns
     * normally when all levels pass.
     */
    public void judgeResource(ResourceIdentityDto dto) {
        Domain domain = dto.getDomain();
        OrgConfigDepartment dep = dto.getDepartment();
        Organization org = dep.getOrgConfig().getOrganization();
        User user = dto.getUser();
        PricePackage pack = dto.getPack();
        Integer replicas = dto.getReplica();

        // gpu_type
        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            // The contains check on a List keeps each charge item once; for example, two prices
            // for the same item produce one entry.
            if (!gpuType.contains(price.getChargeItem())) {
                gpuType.add(price.getChargeItem());
            }
        }

        // org config name
        String depName = null;
        String memberName = null;
        // The names of the level-1 and level-3 configs label the department and member messages.
        // If several configs share a level, the last one read wins.
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
            } else if (3 == config.getLevel()) {
                memberName = config.getName();
            }
        }

        // 用户 userQuota
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // -1 means no limit. It stays -1 when there is no quota row or when the column is null,
        // and every check below skips -1.
        int cpuQuota = -1;
        int memoryQuota = -1;
        Map<String, Integer> gpuQuota = new HashMap<>();

        // Only department users of type 3 get personal checks. Other types, and users without a
        // DepUsers row, go straight to the department check.
        if (depUsers !=null && depUsers.getType() == 3) {
            // 普通成员
            DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, dep, domain);
            // A missing quota row leaves all three limits unset, so the usage totals below are
            // skipped for CPU and memory.
            if (null != userQuotas) {
                cpuQuota = userQuotas.getCpuQuota() == null ? -1 : userQuotas.getCpuQuota();
                memoryQuota = userQuotas.getMemoryQuota() == null ? -1 : userQuotas.getMemoryQuota();
                // The GPU quota is JSON mapping a charge item to a count. A null parse result is
                // replaced by an empty map, which leaves every GPU type without a limit.
                gpuQuota = JSON.parseObject(userQuotas.getGpuQuota(), Map.class);
                if (gpuQuota == null) {
                    gpuQuota = new HashMap<>();
                }
            }
            // Usage is summed only when a CPU limit exists. For example, a quota of 20 with one
            // resource of 4 cores × 2 replicas, one service of 2 cores × 3 instances and one
            // annotation of 1 core leaves 20 − 15 = 5.
            if (cpuQuota != -1) {
                int userCpuBuild = 0;
                // Resource
                List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(), domain, user);
                // Resources multiply the pack's cores by their replica count; packs without a CPU
                // value add nothing.
                for (Resource r : resources) {
                    if (r.getPack().getCpuNum() != null) {
                        userCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                // Jobs are charged by their current version's pack and replica count.
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                // Services are charged per instance of their current version, not per replica.
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                // Experiments are charged through the pack and replica count of their job version.
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                    }
                }

                // 标注
                List<Annotation> annotations = annotationRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                // An annotation charges its pack once, with no replica multiplier.
                for (Annotation r : annotations) {
                    if (r.getPack().getCpuNum() != null) {
                        userCpuBuild += r.getPack().getCpuNum();
                    }
                }
                // Clamping at 0 means over-booked usage reads as "nothing left", never as the -1
                // marker.
                cpuQuota = Integer.max(cpuQuota - userCpuBuild, 0);
            }
            // Memory repeats the same five queries and multipliers in GiB, issued again from
            // scratch rather than reusing the CPU lists.
            if (memoryQuota != -1) {
                int userMemoryBuild = 0;
                // Resource
                List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(), domain, user);
                for (Resource r : resources) {
                    if (r.getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                    }
                }

                // 标注
                List<Annotation> annotations = annotationRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Annotation r : annotations) {
                    if (r.getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getPack().getMemoryNum();
                    }
                }
                memoryQuota = Integer.max(memoryQuota - userMemoryBuild, 0);
            }
            // For each GPU type the IDs of price packages using that charge item scope the
            // queries. A type with no such packages is recorded as 0 used.
            Map<String, Integer> userGpuBuild = new HashMap<>();
            for (String s : gpuType) {
                int userGpuTypeBuild = 0;
                List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
                // The empty check avoids running IN queries with an empty ID list.
                if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                    userGpuBuild.put(s, userGpuTypeBuild);
                    continue;
                }
                // Resource
                List<Resource> resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep.getId(), domain, pricePackageIds, user);
                // A whole-card entry charges gpuNum × replicas, while a split pack (slice above 1)
                // charges gpuNum once. For example, gpuNum 2 × 3 replicas counts 6 as whole cards
                // and 2 when split.
                for (Resource r : resources) {
                    if (r.getPack().getGpu() != null) {
                        int gpuUsed = r.getPack().getGpuNum() * r.getReplicas();
                        // The same slice rule is applied to jobs, services and experiments below,
                        // each with its own replica or instance multiplier.
                        if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                            gpuUsed = r.getPack().getGpuNum();
                        }
                        userGpuTypeBuild += gpuUsed;
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getGpu() != null) {
                        int gpuUsed = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                        if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                            gpuUsed = r.getCurrent().getPack().getGpuNum();
                        }
                        userGpuTypeBuild += gpuUsed;
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getGpu() != null) {
                        int gpuUsed = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                        if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                            gpuUsed = r.getCurrent().getPack().getGpuNum();
                        }
                        userGpuTypeBuild += gpuUsed;
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getGpu() != null) {
                        int gpuUsed = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                        if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                            gpuUsed = r.getJobVersion().getPack().getGpuNum();
                        }
                        userGpuTypeBuild += gpuUsed;
                    }
                }
                // 标注
                List<Annotation> annotations = annotationRepository.findGpuBuildByDepAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                // Annotations charge gpuNum with no multiplier, so both branches of the slice test
                // give the same value.
                for (Annotation r : annotations) {
                    if (r.getPack().getGpu() != null) {
                        int gpuUsed = r.getPack().getGpuNum();
                        if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                            gpuUsed = r.getPack().getGpuNum();
                        }
                        userGpuTypeBuild += gpuUsed;
                    }
                }
                // Each GPU type gets an entry, so userGpuBuild has the same keys as gpuType.
                userGpuBuild.put(s, userGpuTypeBuild);
            }

            // Only types present in the quota map are reduced, and only when their usage is above
            // 0 and the limit is not -1. For example, a limit of 4 with 3 used leaves 1, and a
            // limit of 2 with 5 used leaves 0.
            for (String key : gpuQuota.keySet()) {
                if (null != userGpuBuild.get(key) && userGpuBuild.get(key) > 0 && gpuQuota.get(key) != -1) {
                    gpuQuota.put(key, Math.max(gpuQuota.get(key) - userGpuBuild.get(key), 0));
                }
            }

            // Element 0 is the level label and the rest are failing resources, so a size above 1
            // means at least one check failed.
            List<String> codes = new ArrayList<>(6);
            // The label falls back to the key msg.member when the organization has no level-3
            // config.
            codes.add(memberName != null ? memberName : "msg.member");
            // 普通成员
            if (cpuQuota != -1 && cpuQuota < pack.getCpuNum() * replicas) {
                codes.add("msg.cpu");
            }
            if (memoryQuota != -1 && memoryQuota < pack.getMemoryNum() * replicas) {
                // The size test skips the comma when memory is the first resource to fail, because
                // only the label is in the list then.
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.memory");
            }
            // The GPU check runs only when the pack carries a GPU price; CPU-only packs skip it.
            Price gpuPrice = pack.getGpu();
            if (null != gpuPrice) {
                int userGpuNum = -1;
                // The pack's GPU charge item picks the quota entry. Its value is read through
                // String.valueOf and the project's StringUtils.isEmpty before parsing, and
                // userGpuNum stays -1 when that check reports empty.
                if (!StringUtils.isEmpty(String.valueOf(gpuQuota.get(gpuPrice.getChargeItem())))) {
                    userGpuNum = Integer.parseInt(String.valueOf(gpuQuota.get(gpuPrice.getChargeItem())));
                }
                int packGpu = 0;

                // Demand follows the same slice rule as usage. For example, gpuNum 2 × 4 replicas
                // needs 8 whole cards but only 2 when split.
                if (pack.getGpuNum() != null) {
                    packGpu = pack.getGpuNum() * replicas;
                    if (pack.getSlice() != null && pack.getSlice() > 1) {
                        packGpu = pack.getGpuNum();
                    }
                }
                // A limit of -1 skips the check. Otherwise fewer remaining units than packGpu
                // fail.
                if (userGpuNum != -1 && userGpuNum < packGpu) {
                    if (codes.size() > 1) {
                        codes.add("msg.comma");
                    }
                    codes.add("msg.gpu");
                }
            }
            // A member shortfall throws here, before the department and organization usage is ever
            // queried.
            if (codes.size() > 1) {
                throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
            }
        }

        // 部门 depQuota
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain.getId());
        // Department limits use the same -1 meaning as member limits, and a missing DepQuotas row
        // for this domain leaves all three unset.
        int depCpu = -1;
        int depMemory = -1;
        Map<String, Integer> depGpu = new HashMap<>();
        // GPU limits are parsed only when the column is non-null, and a null parse result becomes
        // an empty map.
        if (null != depQuotas) {
            depCpu = depQuotas.getCpuQuota() != null  ? depQuotas.getCpuQuota() : -1;
            depMemory = depQuotas.getMemoryQuota() != null ? depQuotas.getMemoryQuota() : -1;
            if (null != depQuotas.getGpuQuota()) {
                depGpu = JSON.parseObject(depQuotas.getGpuQuota(), Map.class);
            }
            if (depGpu == null) {
                depGpu = new HashMap<>();
            }
        }
        // Department usage uses the same five sources and multipliers as the member check, without
        // the user filter.
        if (depCpu != -1) {
            int depCpuBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
            for (Resource r : resources) {
                if (r.getPack().getCpuNum() != null) {
                    depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByDepAndDomain(dep, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                }
            }

            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getCpuNum() != null) {
                    depCpuBuild += r.getPack().getCpuNum();
                }
            }
            // As at member level, usage above the quota clamps the remainder to 0.
            depCpu = Integer.max(depCpu - depCpuBuild, 0);
        }
        // The memory remainder is computed the same way in GiB.
        if (depMemory != -1) {
            int depMemoryBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
            for (Resource r : resources) {
                if (r.getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByDepAndDomain(dep, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                }
            }

            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getPack().getMemoryNum();
                }
            }
            depMemory = Integer.max(depMemory - depMemoryBuild, 0);
        }
        // Per-type GPU usage across the whole department follows the same slice rule as the member
        // tally.
        Map<String, Integer> depGpuBuild = new HashMap<>();
        for (String s : gpuType) {
            int orgGpuTypeBuild = 0;
            List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
            if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                depGpuBuild.put(s, orgGpuTypeBuild);
                continue;
            }
            // Resource
            List<Resource> resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep.getId(), domain, pricePackageIds);
            // A split pack (slice above 1) counts gpuNum once here too, whatever its replica
            // count.
            for (Resource r : resources) {
                if (r.getPack().getGpu() != null) {
                    int gpuBuild = r.getPack().getGpuNum() * r.getReplicas();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpuBuild = r.getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Job
            List<Job> jobs = jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpuBuild = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpuBuild = r.getCurrent().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpuBuild = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpuBuild = r.getCurrent().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getGpu() != null) {
                    int gpuUsed = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                    if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                        gpuUsed = r.getJobVersion().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuUsed;
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findGpuBuildByDepAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Annotation r : annotations) {
                if (r.getPack().getGpu() != null) {
                    int gpuBuild = r.getPack().getGpuNum();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpuBuild = r.getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            depGpuBuild.put(s, orgGpuTypeBuild);
        }

        // Only limited, used types are reduced, as at member level.
        for (String key : depGpu.keySet()) {
            if (null != depGpuBuild.get(key) && depGpuBuild.get(key) > 0 && depGpu.get(key) != -1) {
                depGpu.put(key, Math.max(depGpu.get(key) - depGpuBuild.get(key), 0));
            }
        }


        // A fresh code list is started because any member failure has already thrown.
        List<String> codes = new ArrayList<>(6);
        // The department label falls back to msg.dep when no level-1 config exists.
        codes.add(depName != null ? depName : "msg.dep");
        // The same demand, cores × replicas, is compared with the department's remainder.
        if (depCpu != -1 && depCpu < pack.getCpuNum() * replicas) {
            codes.add("msg.cpu");
        }
        if (depMemory != -1 && depMemory < pack.getMemoryNum() * replicas) {
            if (codes.size() > 1) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The department GPU check mirrors the member one, including the slice rule for packGpu.
        Price gpuPrice = pack.getGpu();
        if (null != gpuPrice) {
            int depGpuNum = -1;
            if (!StringUtils.isEmpty(String.valueOf(depGpu.get(gpuPrice.getChargeItem())))) {
                depGpuNum = Integer.parseInt(String.valueOf(depGpu.get(gpuPrice.getChargeItem())));
            }
            int packGpu = 0;

            if (pack.getGpuNum() != null) {
                packGpu = pack.getGpuNum() * replicas;
                if (pack.getSlice() != null && pack.getSlice() > 1) {
                    packGpu = pack.getGpuNum();
                }
            }
            if (depGpuNum != -1 && depGpuNum < packGpu) {
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.gpu");
            }
        }
        // A department shortfall throws before the organization queries run.
        if (codes.size() > 1) {
            throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
        }

        // 组织机构 orgQuota
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domain.getId());
        // Organization limits use -1 for "no limit", as the other levels do.
        int orgCpu = -1;
        int orgMemory = -1;
        Map<String, Integer> orgGpu = new HashMap<>();
        // Unlike the department level, the GPU JSON is parsed without a prior null check; a null
        // result is still replaced by an empty map.
        if (null != orgQuotas) {
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota() : -1;
            orgGpu = JSON.parseObject(orgQuotas.getGpuQuota(), Map.class);
            if (orgGpu == null) {
                orgGpu = new HashMap<>();
            }
        }
        // The first level-1 config is taken, and its non-deleted department IDs scope the
        // organization's resource queries. Jobs, services, experiments and annotations are queried
        // by organization directly.
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        OrgConfig orgConfig = null;
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                break;
            }
        }
        // depIds is looked up even when no organization limit is set.
        List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);

        // Organization CPU usage sums the same five sources over the whole organization.
        if (orgCpu != -1) {
            int orgCpuBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdsAndDomain(depIds, domain);
            // Resources are counted only in the departments listed in depIds.
            for (Resource r : resources) {
                if (r.getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByOrgAndDomain(org, domain);
            // Jobs are selected by organization rather than by department ID.
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByOrgAndDomain(org, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByOrgAndDomain(org, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                }
            }

            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByOrgAndDomain(org, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getPack().getCpuNum();
                }
            }
            // As at the other levels, the remainder is clamped at 0.
            orgCpu = Integer.max(orgCpu - orgCpuBuild, 0);
        }
        if (orgMemory != -1) {
            int orgMemoryBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdsAndDomain(depIds, domain);
            for (Resource r : resources) {
                if (r.getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByOrgAndDomain(org, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByOrgAndDomain(org, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByOrgAndDomain(org, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                }
            }

            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByOrgAndDomain(org, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getPack().getMemoryNum();
                }
            }
            orgMemory = Integer.max(orgMemory - orgMemoryBuild, 0);
        }
        // Per-type organization GPU usage follows the same scheme, with resources scoped by depIds
        // and the rest by organization.
        Map<String, Integer> orgGpuBuild = new HashMap<>();
        for (String s : gpuType) {
            int gpuTypeBuild = 0;
            List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
            if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                orgGpuBuild.put(s, gpuTypeBuild);
                continue;
            }
            // Resource
            List<Resource> resources = resourceRepository.findGpuBuildByDepIdsAndDomainAndPriceIdIn(depIds, domain, pricePackageIds);
            // The same slice rule: a split pack counts gpuNum once instead of gpuNum × replicas.
            for (Resource r : resources) {
                if (r.getPack().getGpu() != null) {
                    int gpu = r.getPack().getGpuNum() * r.getReplicas();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpu = r.getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Job
            List<Job> jobs = jobRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpu = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpu = r.getCurrent().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpu = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpu = r.getCurrent().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getGpu() != null) {
                    int gpu = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                    if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                        gpu = r.getJobVersion().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Annotation r : annotations) {
                if (r.getPack().getGpu() != null) {
                    int gpu = r.getPack().getGpuNum();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpu = r.getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            orgGpuBuild.put(s, gpuTypeBuild);
        }

        // The organization GPU limits are reduced by usage only for types with a limit that is not
        // -1.
        for (String key : orgGpu.keySet()) {
            if (null != orgGpuBuild.get(key) && orgGpuBuild.get(key) > 0 && orgGpu.get(key) != -1) {
                orgGpu.put(key, Math.max(orgGpu.get(key) - orgGpuBuild.get(key), 0));
            }
        }
        // The list holds only its label here, since any department failure threw, so replacing
        // element 0 reuses it for the organization. The label is always the key msg.org, never a
        // config name.
        codes.set(0, "msg.org");
        // Organization demand uses the same cores × replicas rule as the lower levels.
        if (orgCpu != -1 && orgCpu < pack.getCpuNum() * replicas) {
            codes.add("msg.cpu");
        }
        if (orgMemory != -1 && orgMemory < pack.getMemoryNum() * replicas) {
            if (codes.size() > 1) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The organization GPU check repeats the department logic against the orgGpu remainders.
        gpuPrice = pack.getGpu();
        if (null != gpuPrice) {
            int orgGpuNum = -1;
            if (!StringUtils.isEmpty(String.valueOf(orgGpu.get(gpuPrice.getChargeItem())))) {
                orgGpuNum = Integer.parseInt(String.valueOf(orgGpu.get(gpuPrice.getChargeItem())));
            }
            int packGpu = 0;
            if (pack.getGpuNum() != null) {
                packGpu = pack.getGpuNum() * replicas;
                if (pack.getSlice() != null && pack.getSlice() > 1) {
                    packGpu = pack.getGpuNum();
                }
            }
            if (orgGpuNum != -1 && orgGpuNum < packGpu) {
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.gpu");
            }
        }
        // An organization shortfall throws; reaching the end means every level had room.
        if (codes.size() > 1) {
            throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
        }
    }

    /**
     * agent更新时, 不考虑选取套餐占额
     * @param dto ResourceIdentityDto
     * @param pack PricePackage pack
     * @param replicas Integer replicas
     */
    public void judgeScaleResource(ResourceIdentityDto dto, PricePackage pack, Integer replicas) {
        // Used when an existing workload is rescaled from dto.getPack() × dto.getReplica() to pack
        // × replicas. The old workload is already part of the usage totals, so each level compares
        // its remainder plus the old usage against the new demand. Quota loading, usage sums and
        // the order member, department, organization are the same as in judgeResource.
        Domain domain = dto.getDomain();
        User user = dto.getUser();
        OrgConfigDepartment dep = dto.getDepartment();
        Organization org = dep.getOrgConfig().getOrganization();

        // gpu_type
        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        // Distinct GPU charge items of the domain's type-1 prices, gathered as in judgeResource.
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            if (!gpuType.contains(price.getChargeItem())) {
                gpuType.add(price.getChargeItem());
            }
        }

        // org config name
        String depName = null;
        String memberName = null;
        // The level-1 and level-3 names label the department and member messages, as in
        // judgeResource.
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
            } else if (3 == config.getLevel()) {
                memberName = config.getName();
            }
        }

        // 用户 userQuota
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // -1 means no limit, and these remain -1 for anyone who is not a type-3 department user.
        int cpuQuota = -1;
        int memoryQuota = -1;
        Map<String, Integer> gpuQuota = new HashMap<>();
        // Only type-3 members get personal remainders computed; everyone else keeps -1 and passes
        // the member check below.
        if (depUsers != null && depUsers.getType() == 3) {
            // 普通成员
            DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, dep, domain);
            if (null != userQuotas) {
                cpuQuota = userQuotas.getCpuQuota() == null ? -1 : userQuotas.getCpuQuota();
                memoryQuota = userQuotas.getMemoryQuota() == null ? -1 : userQuotas.getMemoryQuota();
                gpuQuota = JSON.parseObject(userQuotas.getGpuQuota(), Map.class);
                if (gpuQuota == null) {
                    gpuQuota = new HashMap<>();
                }
            }
            // Member CPU usage uses the same five sources and multipliers as judgeResource.
            if (cpuQuota != -1) {
                int userCpuBuild = 0;
                // Resource
                List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(), domain, user);
                for (Resource r : resources) {
                    if (r.getPack().getCpuNum() != null) {
                        userCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getCpuNum() != null) {
                        userCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                    }
                }
                // 标注
                List<Annotation> annotations = annotationRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Annotation r : annotations) {
                    if (r.getPack().getCpuNum() != null) {
                        userCpuBuild += r.getPack().getCpuNum();
                    }
                }
                // The remainder is clamped at 0, so the old workload's usage added back below is
                // the only headroom once the quota is used up.
                cpuQuota = Integer.max(cpuQuota - userCpuBuild, 0);
            }
            if (memoryQuota != -1) {
                int userMemoryBuild = 0;
                // Resource
                List<Resource> resources = resourceRepository.findBuildByDepIdAndDomainAndUser(dep.getId(), domain, user);
                for (Resource r : resources) {
                    if (r.getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                    }
                }

                // 标注
                List<Annotation> annotations = annotationRepository.findBuildByDepAndDomainAndUser(dep, domain, user);
                for (Annotation r : annotations) {
                    if (r.getPack().getMemoryNum() != null) {
                        userMemoryBuild += r.getPack().getMemoryNum();
                    }
                }
                memoryQuota = Integer.max(memoryQuota - userMemoryBuild, 0);
            }
            // Member GPU usage per type, with the same split-pack rule as judgeResource.
            Map<String, Integer> userGpuBuild = new HashMap<>();
            for (String s : gpuType) {
                int gpuTypeBuild = 0;
                List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
                if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                    userGpuBuild.put(s, gpuTypeBuild);
                    continue;
                }
                // Resource
                List<Resource> resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep.getId(), domain, pricePackageIds, user);
                for (Resource r : resources) {
                    if (r.getPack().getGpu() != null) {
                        int gpuUsed = r.getPack().getGpuNum() * r.getReplicas();
                        if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                            gpuUsed = r.getPack().getGpuNum();
                        }
                        gpuTypeBuild += gpuUsed;
                    }
                }
                // Job
                List<Job> jobs = jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (Job r : jobs) {
                    if (r.getCurrent().getPack().getGpu() != null) {
                        int gpuUsed = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                        if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                            gpuUsed = r.getCurrent().getPack().getGpuNum();
                        }
                        gpuTypeBuild += gpuUsed;
                    }
                }
                // Service
                List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (com.lannetra.server.entity.Service r : services) {
                    if (r.getCurrent().getPack().getGpu() != null) {
                        int gpuUsed = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                        if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                            gpuUsed = r.getCurrent().getPack().getGpuNum();
                        }
                        gpuTypeBuild += gpuUsed;
                    }
                }
                // Experiment
                List<Experiment> experiments = experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (Experiment r : experiments) {
                    if (r.getJobVersion().getPack().getGpu() != null) {
                        int gpuUsed = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                        if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                            gpuUsed = r.getJobVersion().getPack().getGpuNum();
                        }
                        gpuTypeBuild += gpuUsed;
                    }
                }
                // 标注
                List<Annotation> annotations = annotationRepository.findGpuBuildByDepAndDomainAndPriceIdInAndUser(dep, domain, pricePackageIds, user);
                for (Annotation r : annotations) {
                    if (r.getPack().getGpu() != null) {
                        int gpuUsed = r.getPack().getGpuNum();
                        if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                            gpuUsed = r.getPack().getGpuNum();
                        }
                        gpuTypeBuild += gpuUsed;
                    }
                }
                userGpuBuild.put(s, gpuTypeBuild);
            }

            // The member GPU limits are reduced only for types with a limit that is not -1 and
            // usage above 0.
            for (String key : gpuQuota.keySet()) {
                if (null != userGpuBuild.get(key) && userGpuBuild.get(key) > 0 && gpuQuota.get(key) != -1) {
                    gpuQuota.put(key, Math.max(gpuQuota.get(key) - userGpuBuild.get(key), 0));
                }
            }
        }

        // The DTO holds the workload's current pack and replica count, while the arguments hold
        // the target values being checked.
        PricePackage oldPack = dto.getPack();
        // For example, with 2 cores left, an old pack of 4 cores × 2 replicas adds back 8, so 10
        // is compared with 4 × 3 = 12 and msg.cpu is reported.
        Integer oldReplicas = dto.getReplica();

        // The member code list is built for every caller; without personal limits all checks see
        // -1 and nothing is added.
        List<String> codes = new ArrayList<>(6);
        // The label falls back to msg.member when no level-3 config exists.
        codes.add(memberName != null ? memberName : "msg.member");
        // 普通成员
        if (cpuQuota != -1
                && (cpuQuota + (oldPack.getCpuNum() == null ? 0 : oldPack.getCpuNum() * oldReplicas))
                < pack.getCpuNum() * replicas
        ) {
            codes.add("msg.cpu");
        }
        if (memoryQuota != -1
                && (memoryQuota + (oldPack.getMemoryNum() == null ? 0 : oldPack.getMemoryNum() * oldReplicas))
                < pack.getMemoryNum() * replicas
        ) {
            if (codes.size() > 1) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The GPU check adds the old pack's GPU usage back before comparing with the new demand.
        Price gpuPrice = pack.getGpu();
        if (null != gpuPrice) {
            int userGpuNum = -1;
            if (!StringUtils.isEmpty(String.valueOf(gpuQuota.get(gpuPrice.getChargeItem())))) {
                userGpuNum = Integer.parseInt(String.valueOf(gpuQuota.get(gpuPrice.getChargeItem())));
            }
            // Old usage follows the same slice rule: gpuNum × old replicas for whole cards, gpuNum
            // once for split packs.
            int oldPpackGpu = 0;
            if (oldPack.getGpuNum() != null) {
                oldPpackGpu = oldPack.getGpuNum() * oldReplicas;
                if (oldPack.getSlice() != null && oldPack.getSlice() > 1) {
                    oldPpackGpu = oldPack.getGpuNum();
                }
            }
            // New demand uses that rule with the target pack and replicas.
            int packGpu = 0;
            if (pack.getGpuNum() != null) {
                packGpu = pack.getGpuNum() * replicas;
                if (pack.getSlice() != null && pack.getSlice() > 1) {
                    packGpu = pack.getGpuNum();
                }
            }

            // For example, 0 left plus an old 1 × 2 = 2 is compared with a new 1 × 3 = 3, and
            // msg.gpu is reported.
            if (userGpuNum != -1 && (userGpuNum + oldPpackGpu) < packGpu) {
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.gpu");
            }
        }
        // A member shortfall throws before any department data is loaded.
        if (codes.size() > 1) {
            throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
        }

        // 部门 depQuota
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain.getId());
        // Department limits default to -1, and a missing row for the domain leaves them unset.
        int depCpu = -1;
        int depMemory = -1;
        Map<String, Integer> depGpu = new HashMap<>();
        if (null != depQuotas) {
            depCpu = depQuotas.getCpuQuota() != null  ? depQuotas.getCpuQuota() : -1;
            depMemory = depQuotas.getMemoryQuota() != null ? depQuotas.getMemoryQuota() : -1;
            if (null != depQuotas.getGpuQuota()) {
                // The JSON is read through a TypeReference for Map<String, Integer>, and a null
                // result becomes an empty map.
                depGpu = JSON.parseObject(depQuotas.getGpuQuota(), new TypeReference<Map<String, Integer>>() {});
            }
            if (depGpu == null) {
                depGpu = new HashMap<>();
            }
        }
        // Department CPU usage uses the same five sources as judgeResource, without the user
        // filter.
        if (depCpu != -1) {
            int depCpuBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
            for (Resource r : resources) {
                if (r.getPack().getCpuNum() != null) {
                    depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByDepAndDomain(dep, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getCpuNum() != null) {
                    depCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getCpuNum() != null) {
                    depCpuBuild += r.getPack().getCpuNum();
                }
            }
            // The remainder is clamped at 0, with the old usage added back in the comparison
            // below.
            depCpu = Integer.max(depCpu - depCpuBuild, 0);
        }
        if (depMemory != -1) {
            int depMemoryBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
            for (Resource r : resources) {
                if (r.getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByDepAndDomain(dep, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getMemoryNum() != null) {
                    depMemoryBuild += r.getPack().getMemoryNum();
                }
            }
            depMemory = Integer.max(depMemory - depMemoryBuild, 0);
        }
        // Department GPU usage per type follows the same rules as judgeResource.
        Map<String, Integer> depGpuBuild = new HashMap<>();
        for (String s : gpuType) {
            int orgGpuTypeBuild = 0;
            List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
            if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                depGpuBuild.put(s, orgGpuTypeBuild);
                continue;
            }
            // Resource
            List<Resource> resources = resourceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep.getId(), domain, pricePackageIds);
            for (Resource r : resources) {
                if (r.getPack().getGpu() != null) {
                    int gpuBuild = r.getPack().getGpuNum() * r.getReplicas();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpuBuild = r.getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Job
            List<Job> jobs = jobRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpuBuild = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpuBuild = r.getCurrent().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpuBuild = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpuBuild = r.getCurrent().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findGpuBuildByDepIdAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getGpu() != null) {
                    int gpuUsed = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                    if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                        gpuUsed = r.getJobVersion().getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuUsed;
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findGpuBuildByDepAndDomainAndPriceIdIn(dep, domain, pricePackageIds);
            for (Annotation r : annotations) {
                if (r.getPack().getGpu() != null) {
                    int gpuBuild = r.getPack().getGpuNum();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpuBuild = r.getPack().getGpuNum();
                    }
                    orgGpuTypeBuild += gpuBuild;
                }
            }
            depGpuBuild.put(s, orgGpuTypeBuild);
        }

        // Only limited, used GPU types are reduced.
        for (String key : depGpu.keySet()) {
            if (null != depGpuBuild.get(key) && depGpuBuild.get(key) > 0 && depGpu.get(key) != -1) {
                depGpu.put(key, Math.max(depGpu.get(key) - depGpuBuild.get(key), 0));
            }
        }

        // The list holds only its label here, because a member failure would have thrown, so
        // element 0 switches to the department label.
        codes.set(0, depName != null ? depName : "msg.dep");
        // The comparison is the department remainder plus old cores × old replicas against new
        // cores × new replicas.
        if (depCpu != -1
                && (depCpu + (oldPack.getCpuNum() == null ? 0 : oldPack.getCpuNum() * oldReplicas))
                < pack.getCpuNum() * replicas
        ) {
            codes.add("msg.cpu");
        }
        if (depMemory != -1
                && (depMemory + (oldPack.getMemoryNum() == null ? 0 : oldPack.getMemoryNum() * oldReplicas))
                < pack.getMemoryNum() * replicas
        ) {
            if (codes.size() > 1) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The department GPU check mirrors the member one, with the old pack's GPU usage added
        // back.
        gpuPrice = pack.getGpu();
        if (null != gpuPrice) {
            int depGpuNum = -1;
            if (!StringUtils.isEmpty(String.valueOf(depGpu.get(gpuPrice.getChargeItem())))) {
                depGpuNum = Integer.parseInt(String.valueOf(depGpu.get(gpuPrice.getChargeItem())));
            }
            // The old pack's GPU usage again uses the split-pack rule.
            int oldPpackGpu = 0;
            if (oldPack.getGpuNum() != null) {
                oldPpackGpu = oldPack.getGpuNum() * oldReplicas;
                if (oldPack.getSlice() != null && oldPack.getSlice() > 1) {
                    oldPpackGpu = oldPack.getGpuNum();
                }
            }
            int packGpu = 0;
            if (pack.getGpuNum() != null) {
                packGpu = pack.getGpuNum() * replicas;
                if (pack.getSlice() != null && pack.getSlice() > 1) {
                    packGpu = pack.getGpuNum();
                }
            }

            // A limit of -1 skips the check; otherwise the remainder plus the old usage must cover
            // the new demand.
            if (depGpuNum != -1 && (depGpuNum + oldPpackGpu) < packGpu) {
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.gpu");
            }
        }
        // A department shortfall throws before the organization stage.
        if (codes.size() > 1) {
            throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
        }

        // 组织机构 orgQuota
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domain.getId());
        // Organization limits default to -1 for "no limit".
        int orgCpu = -1;
        int orgMemory = -1;
        Map<String, Integer> orgGpu = new HashMap<>();
        if (null != orgQuotas) {
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota() : -1;
            // Read through the same TypeReference as the department GPU limits.
            orgGpu = JSON.parseObject(orgQuotas.getGpuQuota(), new TypeReference<Map<String, Integer>>() {});
            if (orgGpu == null) {
                orgGpu = new HashMap<>();
            }
        }
        // The first level-1 config's non-deleted department IDs scope the organization's resource
        // queries, as in judgeResource.
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        OrgConfig orgConfig = null;
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                break;
            }
        }
        // These IDs are used only by the Resource queries below.
        List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);

        // Organization CPU usage sums all five sources, with jobs, services, experiments and
        // annotations taken by organization.
        if (orgCpu != -1) {
            int orgCpuBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdsAndDomain(depIds, domain);
            for (Resource r : resources) {
                if (r.getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByOrgAndDomain(org, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByOrgAndDomain(org, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByOrgAndDomain(org, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getJobVersion().getPack().getCpuNum() * r.getJobVersion().getReplicas();
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByOrgAndDomain(org, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getCpuNum() != null) {
                    orgCpuBuild += r.getPack().getCpuNum();
                }
            }
            // The remainder is clamped at 0 before the old usage is added back in the check.
            orgCpu = Integer.max(orgCpu - orgCpuBuild, 0);
        }
        if (orgMemory != -1) {
            int orgMemoryBuild = 0;
            // Resource
            List<Resource> resources = resourceRepository.findBuildByDepIdsAndDomain(depIds, domain);
            for (Resource r : resources) {
                if (r.getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
                }
            }
            // Job
            List<Job> jobs = jobRepository.findBuildByOrgAndDomain(org, domain);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findBuildByOrgAndDomain(org, domain);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findBuildByOrgAndDomain(org, domain);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getJobVersion().getPack().getMemoryNum() * r.getJobVersion().getReplicas();
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findBuildByOrgAndDomain(org, domain);
            for (Annotation r : annotations) {
                if (r.getPack().getMemoryNum() != null) {
                    orgMemoryBuild += r.getPack().getMemoryNum();
                }
            }
            orgMemory = Integer.max(orgMemory - orgMemoryBuild, 0);
        }
        // Organization GPU usage per type, with resources limited to depIds.
        Map<String, Integer> orgGpuBuild = new HashMap<>();
        for (String s : gpuType) {
            int gpuTypeBuild = 0;
            List<Long> pricePackageIds = pricePackageRepository.findIdsByGpuChargeItemAndDomain(s, domain);
            if (null == pricePackageIds || pricePackageIds.isEmpty()) {
                orgGpuBuild.put(s, gpuTypeBuild);
                continue;
            }
            // Resource
            List<Resource> resources = resourceRepository.findGpuBuildByDepIdsAndDomainAndPriceIdIn(depIds, domain, pricePackageIds);
            for (Resource r : resources) {
                if (r.getPack().getGpu() != null) {
                    int gpu = r.getPack().getGpuNum() * r.getReplicas();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpu = r.getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Job
            List<Job> jobs = jobRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Job r : jobs) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpu = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpu = r.getCurrent().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Service
            List<com.lannetra.server.entity.Service> services = serviceRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (com.lannetra.server.entity.Service r : services) {
                if (r.getCurrent().getPack().getGpu() != null) {
                    int gpu = r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance();
                    if (r.getCurrent().getPack().getSlice() != null && r.getCurrent().getPack().getSlice() > 1) {
                        gpu = r.getCurrent().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // Experiment
            List<Experiment> experiments = experimentRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Experiment r : experiments) {
                if (r.getJobVersion().getPack().getGpu() != null) {
                    int gpu = r.getJobVersion().getPack().getGpuNum() * r.getJobVersion().getReplicas();
                    if (r.getJobVersion().getPack().getSlice() != null && r.getJobVersion().getPack().getSlice() > 1) {
                        gpu = r.getJobVersion().getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            // 标注
            List<Annotation> annotations = annotationRepository.findGpuBuildByOrgAndDomainAndPriceIdIn(org, domain, pricePackageIds);
            for (Annotation r : annotations) {
                if (r.getPack().getGpu() != null) {
                    int gpu = r.getPack().getGpuNum();
                    if (r.getPack().getSlice() != null && r.getPack().getSlice() > 1) {
                        gpu = r.getPack().getGpuNum();
                    }
                    gpuTypeBuild += gpu;
                }
            }
            orgGpuBuild.put(s, gpuTypeBuild);
        }

        // The organization GPU limits are reduced only where a limit exists and usage is positive.
        for (String key : orgGpu.keySet()) {
            if (null != orgGpuBuild.get(key) && orgGpuBuild.get(key) > 0 && orgGpu.get(key) != -1) {
                orgGpu.put(key, Math.max(orgGpu.get(key) - orgGpuBuild.get(key), 0));
            }
        }
        // The list holds only its label, so element 0 becomes msg.org.
        codes.set(0, "msg.org");
        // The same "remainder plus old usage against new demand" comparison, now at organization
        // level.
        if (orgCpu != -1
                && (orgCpu + (oldPack.getCpuNum() == null ? 0 : oldPack.getCpuNum() * oldReplicas))
                < pack.getCpuNum() * replicas
        ) {
            codes.add("msg.cpu");
        }
        if (orgMemory != -1
                && (orgMemory + (oldPack.getMemoryNum() == null ? 0 : oldPack.getMemoryNum() * oldReplicas))
                < pack.getMemoryNum() * replicas
        ) {
            if (codes.size() > 1) {
                codes.add("msg.comma");
            }
            codes.add("msg.memory");
        }
        // The organization GPU check follows the department one.
        gpuPrice = pack.getGpu();
        if (null != gpuPrice) {
            int orgGpuNum = -1;
            if (!StringUtils.isEmpty(String.valueOf(orgGpu.get(gpuPrice.getChargeItem())))) {
                orgGpuNum = Integer.parseInt(String.valueOf(orgGpu.get(gpuPrice.getChargeItem())));
            }
            // The old GPU usage is computed with the same slice rule as elsewhere.
            int oldPpackGpu = 0;
            if (oldPack.getGpuNum() != null) {
                oldPpackGpu = oldPack.getGpuNum() * oldReplicas;
                if (oldPack.getSlice() != null && oldPack.getSlice() > 1) {
                    oldPpackGpu = oldPack.getGpuNum();
                }
            }
            int packGpu = 0;
            if (pack.getGpuNum() != null) {
                packGpu = pack.getGpuNum() * replicas;
                if (pack.getSlice() != null && pack.getSlice() > 1) {
                    packGpu = pack.getGpuNum();
                }
            }

            // A remainder plus old usage below the new demand records msg.gpu.
            if (orgGpuNum != -1 && (orgGpuNum + oldPpackGpu) < packGpu) {
                if (codes.size() > 1) {
                    codes.add("msg.comma");
                }
                codes.add("msg.gpu");
            }
        }
        // Reaching the end without throwing means every level has room for the rescaled workload.
        if (codes.size() > 1) {
            throw new MessageJsonException(dto.getName(), dto.getGuid(), "msg.resource.range.illegal", codes.toArray(new String[0]));
        }
    }

    /**
     * For resource
     * @param dto ResourceIdentityDto
     * @throws ApiException ApiException
     */
    @Transactional
    public void judgeSysResource(ResourceIdentityDto dto) throws ApiException {
        // This path does not apply nodeFreeCalculate, so the pods' own resources count as free
        // only through dto.getScaleFree().
        JudgeResourceDto jrd = preJudgeSysResource(dto);
        // A null result means the cluster fits every replica. Otherwise the exception helper
        // decides from the per-resource counts, and it can return without throwing.
        if (null != jrd) {
            sysResourceInsufficientException(jrd);
        }
    }

    /**
     * For each pod in the namespace whose first container is ready, this queries Prometheus range
     * series for CPU percent (divided by cpus), memory percent of the limit and, for pods
     * scheduled with a gpu node selector, GPU utilization. The result is null when the namespace
     * has no pods.
     */
    public List<RangeMetricModel> rangeMetric(Long domainId, String namespace, Long begin, Long end, Integer cpus) throws Exception {
        // begin and end are the range bounds. An empty or reversed range fails with
        // msg.time.startend.error before Kubernetes is contacted.
        long duration = end - begin;
        if (duration <= 0) {
            throw new MessageCodeException(null, null, "msg.time.startend.error");
        }

        // The domain's factory provides both the pod listing and the Prometheus query helper.
        K8sFactory factory = FactoryCollection.k8sFactory(domainId);
        // Pods come from the factory's namespace listing, not from a field selector.
        List<V1Pod> podList = factory.listPods(namespace);
        // An empty or null pod list returns null rather than an empty list.
        if (null != podList && podList.size() > 0) {
            List<RangeMetricModel> models = new ArrayList<>(podList.size());
            // The step is ceil(duration / 660,000) × 60. For example, a duration of 3,600,000
            // gives 5 + 1 = 6, so a step of 360, and a duration of 1 gives 60.
            long step = (((duration - 1)/(1000 * 60 * 11)) + 1) * 60;
            for (V1Pod pod : podList) {
                // Pods without container statuses yet get no model.
                List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                // Only the first container's readiness is checked; a pod that fails it is left out
                // of the result entirely.
                if (null != containerStatuses && containerStatuses.get(0).getReady()) {
                    RangeMetricModel model = new RangeMetricModel();
                    models.add(model);

                    // The pod UID is matched as the suffix of the cgroup id label in each query.
                    String podUid = pod.getMetadata().getUid();
                    // CPU usage is the 5-minute rate of CPU seconds, times 100, divided by cpus.
                    // For example, 2 busy cores with cpus 4 read as 50.
                    String path = "/api/v1/query_range?query=rate(container_cpu_usage_seconds_total{id=~\".*" + podUid + "\"}[5m])*100/" + cpus + "&start="+begin+"&end="+end+"&step="+step;
                    JSONArray result = factory.parsePromResult(path);

                    // When several series match, only the values of the last one returned are
                    // kept.
                    if (null != result && result.size() > 0) {
                        model.setCpuUsage(result.getJSONObject(result.size() - 1).getJSONArray("values"));
                    }

                    // Memory usage is working bytes over the memory limit, times 100; again only
                    // the last series is used.
                    path = "/api/v1/query_range?query=container_memory_usage_bytes{id=~\".*" + podUid + "\"}/container_spec_memory_limit_bytes*100&start="+begin+"&end="+end+"&step="+step;
                    result = factory.parsePromResult(path);
                    if (null != result && result.size() > 0) {
                        model.setMemUsage(result.getJSONObject(result.size() - 1).getJSONArray("values"));
                    }

                    // Only pods placed with a gpu node selector key get GPU series.
                    Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                    if (nodeSelector.containsKey("gpu")) {
                        // The GPU identifiers come from the factory; a null result leaves gpuUsage
                        // unset.
                        String[] gpuUUIDs = factory.getPodGpuUid(namespace, pod.getMetadata().getName());
                        if (null != gpuUUIDs) {
                            List<JSONArray> arrays = new ArrayList<>();
                            for (String uuid : gpuUUIDs) {
                                // Identifiers longer than 6 characters are matched on the UUID
                                // label. Shorter ones are matched on the gpu label together with
                                // the pod's node name.
                                path= "/api/v1/query_range?query=DCGM_FI_DEV_GPU_UTIL" + (uuid.length() > 6 ?
                                        "{UUID=\"" + uuid + "\"}" :
                                        "{gpu=\"" + uuid + "\",kubernetes_node=\"" + pod.getSpec().getNodeName() + "\"}")
                                        + "&start=" + begin + "&end=" + end + "&step=" + step;
                                result = factory.parsePromResult(path);
                                if (null != result && result.size() > 0) {
                                    // Every series returned for every GPU is appended, so a pod
                                    // with 2 GPUs usually yields at least 2 arrays.
                                    for (Object o : result) {
                                        JSONObject obj = (JSONObject) o;
                                        arrays.add(obj.getJSONArray("values"));
                                    }
                                }
                            }
                            // The list is set even when empty, which happens when no query
                            // returned data.
                            model.setGpuUsage(arrays);
                        }
                    }
                }
            }
            // Models exist only for ready pods, so this can be an empty list when pods exist but
            // none are ready.
            return models;
        }
        return null;
    }

    /**
     * Gives the job version's 1-based place in the wait queue for its GPU price within the domain.
     */
    public Integer jobWait(Domain domain, JobVersion version) {
        // Counts non-deleted versions with status 0 or -9, the same GPU price and a higher
        // priority.
        Integer waitOver = jobVersionRepository.countByJobDomainAndDeletedAndStatusInAndPriorityGreaterThanAndPackGpu(domain, 0, new Integer[]{0, -9}, version.getPriority(), version.getPack().getGpu());
        // Counts versions with the same status, price and priority that were created earlier.
        Integer waitSame = jobVersionRepository.countByJobDomainAndDeletedAndStatusInAndPriorityAndCreatedAtBeforeAndPackGpu(domain, 0, new Integer[]{0, -9}, version.getPriority(), version.getCreatedAt(), version.getPack().getGpu());
        // Adding 1 makes the position 1-based. For example, 2 higher-priority and 3 earlier
        // same-priority versions put this one at 6.
        return waitOver + waitSame + 1;
    }

}
