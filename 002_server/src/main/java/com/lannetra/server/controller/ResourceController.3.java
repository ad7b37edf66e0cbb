package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageExpansion;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.model.response.CephExpandModel;
import com.lannetra.server.model.response.CephModel;
import com.lannetra.server.model.response.ExpansionModel;
import com.lannetra.server.model.response.MountModel;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.PortModel;
import com.lannetra.server.model.response.ResourceResponse;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Returns the detail view of one training environment. Every check that fails answers with a code
 * and message in the response body, not an HTTP error status.
 */
@RestController
@Api(tags = "训练环境")
public class ResourceController {
	final UserRepository userRepository;
	final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
	final ResourceRepository resourceRepository;
	final MaterialsRepository materialsRepository;
	final PaymentRepository paymentRepository;
	final DepUsersRepository depUsersRepository;
	final PriceRepository priceRepository;
	final ResourceSnapRepository resourceSnapRepository;

	final StorageServiceFactory storageServiceFactory;
	final MessageUtil messageUtil;

	private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);

	@ApiOperation(value = "环境详情", notes = "v3.6修改:返回参数tensorboard为相对地址，返回密钥对名称")
	@Transactional
	@GetMapping("/api/resource/{id}")
	public ResourceResponse resource(@PathVariable("id") Long id) throws Exception {
		ResourceResponse res = new ResourceResponse();
		Long domainId = ShiroUtils.getDomain();
		//检察是否登陆
		//获取用户所在部门
		Long userId = ShiroUtils.getUserId();

		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user = userRepository.findOne(userId);

		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
		if (null == resource) {
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
			return res;
		}

		//获取用户申请环境所在部门的owner
		OrgConfigDepartment mmDep = resource.getDepartment();
		DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, mmDep);
		Integer userType = 3;
		if (depOwner != null) {
			userType = depOwner.getType();
		}
		// Only the creator or a member whose type in the environment's own department is not 3 may
		// view it. A user with no membership row there counts as type 3.
		if (!(userId.equals(resource.getUser().getId())) && userType == 3) {
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}

		BeanUtils.copyProperties(resource, res);
		// Status -6 is reported to the client as -9. The copied status is rewritten after
		// BeanUtils has filled the response.
		res.setStatus(res.getStatus() == -6 ? -9 : res.getStatus());
		res.setUsername(resource.getUser().getUsername());
		res.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());

		// The creator-quit flag is checked against the caller's current department, not the
		// environment's department. If the creator has no membership row in the caller's
		// department, it is set to 1.
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(resource.getUser(), dep);
		if (depUsers != null) {
			res.setCreatorQuited(0);
		} else {
			res.setCreatorQuited(1);
		}
		res.setGuid(resource.getGuid());
		PricePackage pack = resource.getPack();
		PackageInfoModel model = BeanMapper.map(pack, PackageInfoModel.class);
		if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
			model.setGpuType(pack.getGpu().getChargeItem());
		}
		res.setPack(model);
		// The sequence shown is the first 12 characters of the guid. A guid shorter than 12
		// characters throws here.
		res.setSeq(resource.getGuid().substring(0, 12));

		ResourceSnap snap = resourceSnapRepository.findTopByResourceAndImageAndDeletedOrderByRecoverAtDesc(resource, resource.getImage(), 0);
		if (snap != null) {
			res.setRecoverAt(snap.getRecoverAt());
		}

		res.setSnapStatus(resource.getSnapStatus());

		// The domain of the caller, not of the environment, picks the cluster and the public
		// address used below.
		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		String address = FactoryCollection.serviceAddr(domainId);
		res.setAddress(address);



		try {
			// The environment's guid doubles as its Kubernetes namespace. A missing service is
			// only logged, and the response still returns without ssh, jupyter or port data.
			V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);

			List<V1ServicePort> ports = service.getSpec().getPorts();

			List<PortModel> portModels = new ArrayList<>();
			for (V1ServicePort port : ports) {
				if ("ssh".equals(port.getName())) {
					res.setSsh("ssh root@" + address + " -p " + port.getNodePort());
				} else if ("jupyter".equals(port.getName())) {
					// For images whose name contains "matlab", the port named jupyter is returned
					// as the VNC port.
					if (resource.getImage().contains("matlab")) {
						res.setVnc(port.getNodePort());
					} else {
						res.setJupyter(port.getNodePort());
					}
				} else if (resource.getTensorboardState() == 1 && "tensorboard".equals(port.getName())) {
					res.setTensorboard("k8s/" + port.getNodePort() + "/");
				} else {
					PortModel portModel = new PortModel();
					portModel.setPort(port.getPort());
					portModel.setName(port.getName());
					portModel.setNodePort(port.getNodePort());
					portModels.add(portModel);
				}
			}
			res.setPorts(portModels);
		} catch (io.kubernetes.client.openapi.ApiException e) {
			logger.info(e.getResponseBody());
		}
		res.setLogDir(resource.getLogDir());
		res.setTensorboardState(resource.getTensorboardState());

		List<V1Pod> pods = k8sFactory.listPods(resource.getGuid());
		if (null != pods && !pods.isEmpty()) {
			List<Map<String, String>> podList = new ArrayList<>();
			for (V1Pod pod : pods) {
				Map<String, String> p = new HashMap<>();
				p.put("podName", pod.getMetadata().getName());
				p.put("ip", pod.getStatus().getPodIP());
				Map<String, String> label = pod.getMetadata().getLabels();
				// A pod counts as master only when its label "master" is exactly "true". A pod
				// with no labels map throws here.
				if (label.containsKey("master") && "true".equals(label.get("master"))) {
					p.put("type", "master");
				} else {
					p.put("type", "node");
				}
				podList.add(p);
			}
			res.setPodList(podList);
		}


		List<ResourceStorage> storages = resource.getStorages();
		if (null != storages && storages.size() > 0) {
			List<MountModel> mountModels = new ArrayList<>(storages.size());
			CephModel cephModel = null;
			// The ceph price is looked up once per domain with type 4. It is read only inside the
			// ceph branch, and a missing price throws there.
			Price price = priceRepository.findByTypeAndDomainId(4, domainId);
			for (ResourceStorage storage : storages) {
				Storage s = storage.getStorage();
				// Storage type 2 is ceph. If several ceph volumes are mounted, only the last one
				// survives in cephModel.
				if (s.getType() != null && s.getType() == 2) {//ceph
					cephModel = new CephModel();
					cephModel.setId(s.getId());
					cephModel.setName(s.getName());
					cephModel.setPath(storage.getPath());
					cephModel.setPrice(price.getPrice());
					String volumeUsed = storageServiceFactory.getVolumeUsed(s, k8sFactory);
					// Used bytes over total capacity, with capacity stored in GiB. For example,
					// capacity 10 gives 10 × 2^30 = 10737418240 bytes. A null usage counts as 0.
					cephModel.setCapacity(StringUtils.HumanFilesize(Long.parseLong(volumeUsed == null ? "0" : volumeUsed)) + "/" + StringUtils.HumanFilesize(s.getCapacity().longValue() * (1L << 30)));
					// Payments of type 2 are summed per storage id, which is passed where a
					// resource id is expected. The cost may be null.
					Double payment = paymentRepository.sumByResourceIdAndType(s.getId(), 2);
					cephModel.setCost(payment);

					List<StorageExpansion> expansions = s.getExpansions();
					if (null != expansions && !expansions.isEmpty()) {
						List<CephExpandModel> cephExpandModels = new ArrayList<>(expansions.size());
						for (StorageExpansion expansion : expansions) {
							CephExpandModel expandModel = new CephExpandModel();
							expandModel.setBefore(expansion.getBeforeCapacity());
							expandModel.setAfter(expansion.getAfterCapacity());
							expandModel.setState(expansion.getState());
							expandModel.setWhen(expansion.getCreatedAt());
							cephExpandModels.add(expandModel);
						}
						cephModel.setExpands(cephExpandModels);
					}

				} else {
					MountModel mountModel = new MountModel();
					mountModel.setId(s.getId());
					mountModel.setName(s.getName());
					mountModel.setPath(storage.getPath());
					// Non-ceph mounts expose a 12-character prefix of their storage guid.
					mountModel.setGuid(s.getGuid().substring(0, 12));
					mountModels.add(mountModel);
				}
			}
			res.setCephModel(cephModel);
			res.setStorages(mountModels);
		}

		List<ResourceExpansion> expansions = resource.getExpansions();
		if (null != expansions && expansions.size() > 0) {
			List<ExpansionModel> expansionModels = new ArrayList<>(expansions.size());
			for (ResourceExpansion expansion : expansions) {
				ExpansionModel eModel = new ExpansionModel();
				PricePackage old = expansion.getPackOld();
				eModel.setPackageNameBefore(old.getName());
				// GPU fields are filled only when the package has a GPU item, so the before and
				// after GPU values may be null.
				if (null != old.getGpu()) {
					eModel.setGpuTypeBefore(old.getGpu().getChargeItem());
					eModel.setGpuBefore(old.getGpuNum());
				}
				eModel.setCpuBefore(old.getCpuNum());
				eModel.setMenBefore(old.getMemoryNum());
				eModel.setSliceBefore(old.getSlice());


				PricePackage newer = expansion.getPackNew();
				eModel.setPackageNameAfter(newer.getName());
				if (null != newer.getGpu()) {
					eModel.setGpuTypeAfter(newer.getGpu().getChargeItem());
					eModel.setGpuAfter(newer.getGpuNum());
				}
				eModel.setCpuAfter(newer.getCpuNum());
				eModel.setMenAfter(newer.getMemoryNum());
				eModel.setSliceAfter(newer.getSlice());
				// An expansion with no status is reported as -2.
				eModel.setStatus(expansion.getStatus() == null ? -2 : expansion.getStatus());
				eModel.setUpdatedAt(expansion.getUpdatedAt());
				eModel.setRemark(expansion.getRemark());
				eModel.setInstanceBefore(expansion.getInstanceOld());
				eModel.setInstanceAfter(expansion.getInstanceNew());
				expansionModels.add(eModel);
			}

			res.setExpansions(expansionModels);
		}
		// Payments of type 0 made by the creator are summed. No payments gives 0.0.
		Double money = paymentRepository.sumByResourceIdAndTypeAndUser(resource.getId(), 0, resource.getUser());
		res.setMoney(null != money ? money : 0.0);

		Payment lastPay = paymentRepository.findTopByMaterialResourceIdAndTypeAndMaterialUserOrderByIdDesc(resource.getId(), 0, resource.getUser());
		if (null != lastPay) {
			res.setLatestPay(lastPay.getCreatedAt());
		}

		Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
		if (null != latestCostTime) {
			res.setLastAt(latestCostTime);
		}

		// Pods are listed again here, so a pod that changed since the first listing is read fresh.
		if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
			pods = k8sFactory.listPods(resource.getGuid());
			if (null != pods && !pods.isEmpty()) {
				List<String> gpuIds = new ArrayList<>();
				for (V1Pod pod : pods) {
					String[] gpuUUIDs = k8sFactory.getPodGpuUid(resource.getGuid(), pod.getMetadata().getName());
					if (null != gpuUUIDs) {
						for (String uuid : gpuUUIDs) {
							// A GPU id longer than 6 characters is cut to everything from index 28
							// on. A value of 7 to 27 characters throws here.
							gpuIds.add(uuid.length() > 6 ? uuid.substring(28) : uuid);
						}
					}
				}
				res.setGpuIds(gpuIds);
			}
		}

		if (null != resource.getMLabProject()) {
			res.setProjectId(resource.getMLabProject().getId());
		}

		res.setImageRemoved(0);
		// A snapshot image counts as removed when no undeleted snapshot row for this resource
		// still points at it.
		if (resource.getImage().contains("-snapshot")) {
			Integer count = resourceSnapRepository.countByResourceAndImageAndDeleted(resource, resource.getImage(), 0);
			if (count == 0) {
				res.setImageRemoved(1);
			}
		}

		if (null != resource.getTKeyPair()) {
			res.setKeyPairName(resource.getTKeyPair().getName());
		}
		return res;
	}

}
