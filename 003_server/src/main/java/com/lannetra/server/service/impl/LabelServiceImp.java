/*
 * Manages a label hierarchy of up to three levels, stored as LabelEntity rows linked by parentId,
 * with maxLabelId naming the level-1 ancestor of each lower label. Paged listings build JPA
 * Specifications: one filter set for the user platform and one for management. The tree path loads
 * enabled, non-deleted labels once and links them into a LabelHierarchyVo tree in memory. From the
 * recommended labels it walks upward to their ancestors and builds a second, pruned tree. Create,
 * update, status change and soft delete run in transactions; the last three change managed
 * entities found by findOne.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.enums.LabelEnum;
import com.lannetra.server.enums.PlatfromEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.request.CreateLabelRequest;
import com.lannetra.server.request.LabelListParamRequest;
import com.lannetra.server.request.UpdateLabelRequest;
import com.lannetra.server.response.GetLabelDetailResponse;
import com.lannetra.server.service.LabelService;
import com.lannetra.server.vo.LabelEntityVo;
import com.lannetra.server.vo.LabelHierarchyVo;
import com.lannetra.server.vo.LabelListResponseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring bean whose only state is the injected repository, so calls share nothing but that
 * repository.
 */
@Service
public class LabelServiceImp implements LabelService {

    /**
     * Gives Specification-based findAll, findOne by id, and derived finders and counters by
     * status, level, parent, code and delFlag.
     */
    @Autowired
    private LabelEntityRepository labelEntityRepository;

    @Override
    public Page<LabelEntity> getLabelListPage(LabelListParamRequest request, String platform) {
        // Callers send a one-based page number but PageRequest counts from zero, so pageNum 1 maps
        // to page 0. PageRequest.of rejects a resulting negative index. Rows come newest first by
        // createTime.
        Pageable pageable = PageRequest.of(request.getPageNum() - 1, request.getPageSize(), Sort.Direction.DESC, "createTime");
        // The user platform gets only enabled, non-deleted labels and ignores every request filter
        // except paging. Any other platform value gets the management filters.
        if (platform.equals(PlatfromEnum.PLATFORM_USER.getPlatform())) {
            return labelEntityRepository.findAll(userQuerySpec(), pageable);
        } else {
            return labelEntityRepository.findAll(mgrQuerySpec(request), pageable);
        }
    }

    @Override
    public Map<String, Object> getLabelList(LabelListParamRequest request) {
        Map<String, Object> result = new HashMap<>();
        List<LabelEntityVo> labelVoList = new ArrayList<>();
        // Always uses the management filters, so level-1 labels are left out and disabled labels
        // are kept unless the request filters on status.
        Page<LabelEntity> labelPage = getLabelListPage(request, PlatfromEnum.PLATFORM_MGR.getPlatform());
        // Copies matching properties into each VO, then resolves the names of the level-1
        // ancestor. Labels without a maxLabelId get empty strings instead.
        labelPage.iterator().forEachRemaining(labelEntity -> {
            LabelEntityVo labelEntityVo = new LabelEntityVo();
            BeanUtils.copyProperties(labelEntity, labelEntityVo);
            String maxLabelChineseName = "";
            String maxLabelEnglishName = "";
            if(labelEntity.getMaxLabelId() != null) {
                // One extra repository lookup per row on the page that has a maxLabelId.
                LabelEntity maxLabelEntity = labelEntityRepository.findOne(labelEntity.getMaxLabelId());
                maxLabelChineseName = maxLabelEntity.getLabelChineseName();
                maxLabelEnglishName = maxLabelEntity.getLabelEnglishName();
            }
            labelEntityVo.setMaxLabelChineseName(maxLabelChineseName);
            labelEntityVo.setMaxLabelEnglishName(maxLabelEnglishName);
            labelVoList.add(labelEntityVo);
        });
        // total counts matches across all pages, while list holds only the current page.
        result.put("total", labelPage.getTotalElements());
        result.put("list", labelVoList);
        return result;
    }

    /**
     * Enabled and not soft-deleted; it takes no request input.
     */
    public Specification<LabelEntity> userQuerySpec() {
        return (root, query, cb) -> cb.and(
                cb.equal(root.get("status"), LabelEnum.STATUS_FLAG_ENABLED.getCode()),
                cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode())
        );
    }

    /**
     * The lambda reads the request each time the query runs, not when the Specification is
     * created.
     */
    public Specification<LabelEntity> mgrQuerySpec(LabelListParamRequest request) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Keeps only second- and third-level labels. A row whose labelLevel is NULL also drops
            // out, because an SQL comparison with NULL is never true.
            predicates.add(cb.notEqual(root.get("labelLevel"), 1));
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            // Status is matched as the raw request string when not blank. The flag filters apply
            // only when the flag is non-null.
            if (StringUtils.isNotBlank(request.getStatus()))
                predicates.add(cb.equal(root.get("status"), request.getStatus()));
            if (request.getModelFlag() != null)
                predicates.add(cb.equal(root.get("modelFlag"), request.getModelFlag()));
            if (request.getDatasetFlag() != null)
                predicates.add(cb.equal(root.get("datasetFlag"), request.getDatasetFlag()));
            if (request.getSquareFlag() != null)
                predicates.add(cb.equal(root.get("squareFlag"), request.getSquareFlag()));
            if (StringUtils.isNotBlank(request.getMaxLabelId()))
                predicates.add(cb.equal(root.get("maxLabelId"), request.getMaxLabelId()));
            if (StringUtils.isNotBlank(request.getSearch())) {
                // A substring match across four columns: search "img" becomes "%img%". Any % or _
                // typed by the caller also acts as a LIKE wildcard, because the input is not
                // escaped.
                String searchPattern = "%" + request.getSearch() + "%";
                predicates.add(cb.or(
                        cb.like(root.get("labelName"), searchPattern),
                        cb.like(root.get("labelChineseName"), searchPattern),
                        cb.like(root.get("labelEnglishName"), searchPattern),
                        cb.like(root.get("labelCode"), searchPattern)
                ));
            }
            // The list always holds at least the two fixed predicates, so the conjunction is never
            // empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    public LabelListResponseVo getLabelListWhitDataProcessing(String module) {
        // Passing null selectedIds means no label is marked selected.
        return getLabelListWhitDataProcessing(module, null);
    }

    @Override
    public LabelListResponseVo getLabelListWhitDataProcessing(String module, List<String> selectedIds) {
        Specification<LabelEntity> where = Specification.where(userQuerySpec());
        
        // Only "model", "dataset" and "square" add a flag = 1 filter. Any other value leaves
        // moduleSpec null, and so does an empty or null module. Either way labels of every module
        // come back.
        if (!StringUtils.isEmpty(module)) {
            Specification<LabelEntity> moduleSpec = null;
            switch (module) {
                case "model":
                    moduleSpec = (root, query, cb) -> cb.equal(root.get("modelFlag"), 1);
                    break;
                case "dataset":
                    moduleSpec = (root, query, cb) -> cb.equal(root.get("datasetFlag"), 1);
                    break;
                case "square":
                    moduleSpec = (root, query, cb) -> cb.equal(root.get("squareFlag"), 1);
                    break;
            }
            if (moduleSpec != null) {
                where = where.and(moduleSpec);
            }
        }

        // The single query on this path; everything below works in memory on this list.
        List<LabelEntity> labelList = labelEntityRepository.findAll(where);
        List<LabelHierarchyVo> labelVoList = labelList.stream().map(labelEntity -> {
            // selectedIds.contains scans the list, so marking costs one linear scan per label.
            LabelHierarchyVo vo = LabelHierarchyVo.fromLabelEntity(labelEntity);
            // 标记是否为选中项
            if (selectedIds != null && selectedIds.contains(labelEntity.getId())) {
                vo.setSelected(1);
            }
            return vo;
        }).collect(Collectors.toList());

        // 构建完整的标签层级树
        List<LabelHierarchyVo> allLabelsHierarchy = buildLabelHierarchy(labelVoList);
        
        // 收集所有需要显示的推荐标签ID（包括推荐标签和它们的父标签）
        Set<String> recommendLabelIds = new HashSet<>();
        
        // 首先收集所有原始的推荐标签
        Set<String> parentIdsToAdd = new HashSet<>();
        
        // Seeds the recommended set with labels whose recommendFlag is 1 and queues their parents.
        // Example: C (level 3, recommended) under B under A gives {C}, with {B} queued.
        for (LabelHierarchyVo label : labelVoList) {
            if (label.getRecommendFlag() != null && label.getRecommendFlag() == 1) {
                recommendLabelIds.add(label.getId());
                // 如果有父标签，需要展示父标签
                if (label.getParentId() != null && !label.getParentId().isEmpty()) {
                    parentIdsToAdd.add(label.getParentId());
                }
            }
        }

        // 循环查找所有父标签，直到没有新的父标签为止
        while (!parentIdsToAdd.isEmpty()) {
            // Continuing the example: round 1 adds B and queues A; round 2 adds A, which has no
            // parent, so the queue empties and the set is {C, B, A}. Ids already in the set are
            // skipped, so a loop in parentId still ends.
            Set<String> newParentIds = new HashSet<>();
            
            for (String parentId : parentIdsToAdd) {
                if (!recommendLabelIds.contains(parentId)) {
                    recommendLabelIds.add(parentId);
                    // 查找该父标签的父标签
                    for (LabelHierarchyVo label : labelVoList) {
                        // Each ancestor costs a full scan of labelVoList. A parent id with no
                        // loaded label still enters the set but yields no further parent, so the
                        // walk stops there.
                        if (parentId.equals(label.getId()) && label.getParentId() != null && !label.getParentId().isEmpty()) {
                            newParentIds.add(label.getParentId());
                        }
                    }
                }
            }
            
            parentIdsToAdd = newParentIds;
        }
        
        // 构建推荐标签的层级树
        List<LabelHierarchyVo> recommendLabels = labelVoList.stream()
                .filter(label -> recommendLabelIds.contains(label.getId()))
                .collect(Collectors.toList());
        // Gets the full list as well, so branches can reach every child and the root of each
        // third-level label.
        List<LabelHierarchyVo> recommendLabelsHierarchy = buildRecommendLabelHierarchy(recommendLabels, labelVoList);

        LabelListResponseVo response = new LabelListResponseVo();
        // Holds only level-1 roots. A non-level-1 label whose parent was not loaded, for example
        // because it is disabled or belongs to another module, appears nowhere in this tree.
        response.setList(allLabelsHierarchy);
        response.setRecommendList(recommendLabelsHierarchy);
        return response;
    }

    /**
     * 构建标签层级树
     * @param allLabels 所有启用状态的标签
     * @return 树形结构的标签列表
     */
    private List<LabelHierarchyVo> buildLabelHierarchy(List<LabelHierarchyVo> allLabels) {
        // 创建标签ID到标签对象的映射
        Map<String, LabelHierarchyVo> labelMap = new HashMap<>();
        // Filled before any linking, so a child can find its parent whatever order the list is in.
        // With duplicate ids the later label wins.
        for (LabelHierarchyVo label : allLabels) {
            labelMap.put(label.getId(), label);
        }

        // 构建树形结构
        List<LabelHierarchyVo> rootLabels = new ArrayList<>();
        
        // One pass both collects roots and attaches each label to its parent. A level-1 label that
        // also has a parentId becomes both a root and a child.
        for (LabelHierarchyVo label : allLabels) {
            // 查找所有一级标签
            if (label.getLabelLevel() != null && label.getLabelLevel() == 1) {
                rootLabels.add(label);
            }
            
            // 构建子标签关系
            if (label.getParentId() != null && !label.getParentId().isEmpty()) {
                LabelHierarchyVo parent = labelMap.get(label.getParentId());
                // The child is silently left out when its parent is missing from the loaded set.
                if (parent != null) {
                    if (parent.getChildrenList() == null) {
                        // Lists are created only on demand, so leaves keep a null childrenList.
                        parent.setChildrenList(new ArrayList<>());
                    }
                    // Children keep input order here; sortLabelsByOrder reorders them afterwards.
                    parent.getChildrenList().add(label);
                }
            }
        }

        // 按照label_order排序
        sortLabelsByOrder(rootLabels);
        
        // Sorted roots, each carrying its linked subtree.
        return rootLabels;
    }

    /**
     * 构建推荐标签的层级树，三级推荐标签直接挂在其根标签下
     * @param recommendLabels 推荐标签列表
     * @param allLabels 所有启用状态的标签
     * @return 推荐标签的树形结构
     */
    private List<LabelHierarchyVo> buildRecommendLabelHierarchy(List<LabelHierarchyVo> recommendLabels, 
                                                               List<LabelHierarchyVo> allLabels) {
        // 创建标签ID到标签对象的映射
        Map<String, LabelHierarchyVo> labelMap = new HashMap<>();
        Set<String> recommendLabelIds = new HashSet<>();
        
        // The map covers all labels, not just recommended ones, so branches can descend through
        // any child; the branch builder then prunes those with nothing recommended.
        for (LabelHierarchyVo label : allLabels) {
            labelMap.put(label.getId(), label);
        }
        
        for (LabelHierarchyVo label : recommendLabels) {
            recommendLabelIds.add(label.getId());
        }
        
        // 记录已处理的根标签ID，避免重复
        Set<String> processedRootIds = new HashSet<>();
        List<LabelHierarchyVo> rootLabels = new ArrayList<>();
        
        // 首先收集所有三级推荐标签
        List<LabelHierarchyVo> thirdLevelRecommendLabels = new ArrayList<>();
        // Level-3 labels with recommendFlag 1. These are lifted directly under their root instead
        // of staying under their level-2 parent.
        for (LabelHierarchyVo label : recommendLabels) {
            if (label.getLabelLevel() != null && label.getLabelLevel() == 3 && 
                label.getRecommendFlag() != null && label.getRecommendFlag() == 1) {
                thirdLevelRecommendLabels.add(label);
            }
        }
        
        // 处理每个根标签及其推荐子标签
        for (LabelHierarchyVo label : recommendLabels) {
            // 只处理一级标签作为根节点
            if (label.getLabelLevel() != null && label.getLabelLevel() == 1) {
                // Ancestors were added to the recommended set earlier, so every level-1 label with
                // a recommended descendant reaches this call. Example: A has B (level 2) with
                // recommended C (level 3), and recommended B2 (level 2). The branch for A drops B
                // and keeps B2, giving A → [B2].
                LabelHierarchyVo rootLabel = createRecommendBranchWithoutThirdLevel(label, labelMap, 
                                                                                  recommendLabelIds, 
                                                                                  thirdLevelRecommendLabels);
                if (rootLabel != null) {
                    rootLabels.add(rootLabel);
                    // Records emitted roots so third-level labels join the existing root copy
                    // instead of creating a second root with the same id.
                    processedRootIds.add(label.getId());
                }
            }
        }
        
        // 处理三级推荐标签：为其添加根节点
        for (LabelHierarchyVo label : thirdLevelRecommendLabels) {
            // 查找该标签的根标签
            LabelHierarchyVo rootLabel = findRootLabel(label, labelMap);
            // Without an emitted root, a new root is made that holds only this third-level label.
            // When findRootLabel returns null, the label is left out.
            if (rootLabel != null && !processedRootIds.contains(rootLabel.getId())) {
                // 创建根标签的副本，并添加该三级标签作为其子节点
                LabelHierarchyVo newRoot = LabelHierarchyVo.fromLabelHierarchyVo(rootLabel);
                // The new root starts with an empty child list, so it holds only third-level
                // labels added here.
                newRoot.setChildrenList(new ArrayList<>());
                
                // 将三级标签直接添加到根标签的子列表中
                LabelHierarchyVo thirdLevelLabel = LabelHierarchyVo.fromLabelHierarchyVo(label);
                newRoot.getChildrenList().add(thirdLevelLabel);
                
                rootLabels.add(newRoot);
                processedRootIds.add(rootLabel.getId());
            } else if (rootLabel != null && processedRootIds.contains(rootLabel.getId())) {
                // 如果该根标签已处理，则将三级标签添加到已存在的根标签下
                for (LabelHierarchyVo existingRoot : rootLabels) {
                    // Finds the emitted root by id with a linear scan, and stops at the first
                    // match.
                    if (existingRoot.getId().equals(rootLabel.getId())) {
                        if (existingRoot.getChildrenList() == null) {
                            existingRoot.setChildrenList(new ArrayList<>());
                        }
                        // 检查是否已经存在该三级标签
                        boolean exists = false;
                        // Skips a label whose id is already among the root's children. Continuing
                        // the example, C is appended and A becomes → [B2, C], with B gone.
                        for (LabelHierarchyVo child : existingRoot.getChildrenList()) {
                            if (child.getId().equals(label.getId())) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            LabelHierarchyVo thirdLevelLabel = LabelHierarchyVo.fromLabelHierarchyVo(label);
                            existingRoot.getChildrenList().add(thirdLevelLabel);
                        }
                        break;
                    }
                }
            }
        }
        
        // 按照label_order排序
        sortLabelsByOrder(rootLabels);
        
        // Sorts roots and, recursively, their children by labelOrder.
        return rootLabels;
    }

    /**
     * 创建推荐标签分支，跳过没有推荐的子标签
     * @param currentLabel 当前标签
     * @param labelMap 标签映射
     * @param recommendLabelIds 推荐标签ID集合
     * @param thirdLevelRecommendLabels 所有三级推荐标签列表
     * @return 处理后的标签分支，如果当前节点不需要则返回null
     */
    private LabelHierarchyVo createRecommendBranchWithoutThirdLevel(LabelHierarchyVo currentLabel, 
                                                                   Map<String, LabelHierarchyVo> labelMap, 
                                                                   Set<String> recommendLabelIds,
                                                                   List<LabelHierarchyVo> thirdLevelRecommendLabels) {
        // 如果当前标签是二级标签，且有三级推荐标签，则跳过该标签
        boolean isSecondLevelWithThirdLevelRecommend = false;
        // A level-2 label with any recommended level-3 child is dropped with its whole subtree,
        // even when it is itself recommended. Those level-3 labels are attached to the root by the
        // caller.
        if (currentLabel.getLabelLevel() != null && currentLabel.getLabelLevel() == 2) {
            for (LabelHierarchyVo thirdLevel : thirdLevelRecommendLabels) {
                if (currentLabel.getId().equals(thirdLevel.getParentId())) {
                    isSecondLevelWithThirdLevelRecommend = true;
                    break;
                }
            }
        }
        
        // 该二级标签下的三级推荐标签会单独挂到根标签下，这里直接返回null
        if (isSecondLevelWithThirdLevelRecommend) {
            return null;
        }
        
        // 创建当前标签的副本
        LabelHierarchyVo branchLabel = LabelHierarchyVo.fromLabelHierarchyVo(labelMap.get(currentLabel.getId()));
        
        // 递归处理子标签
        List<LabelHierarchyVo> children = new ArrayList<>();
        // Each visited node scans every map entry for children, so the cost grows with nodes ×
        // labels. Child order follows HashMap iteration, which is why the caller sorts afterwards.
        for (LabelHierarchyVo label : labelMap.values()) {
            if (currentLabel.getId().equals(label.getParentId())) {
                LabelHierarchyVo childBranch = createRecommendBranchWithoutThirdLevel(label, labelMap, 
                                                                                     recommendLabelIds, 
                                                                                     thirdLevelRecommendLabels);
                if (childBranch != null) {
                    children.add(childBranch);
                }
            }
        }
        
        // 如果有子标签递归结果，则设置子列表
        if (!children.isEmpty()) {
            branchLabel.setChildrenList(children);
        }
        
        // 只有当前标签在推荐集合中，或者有推荐的子标签时才返回
        if (!recommendLabelIds.contains(currentLabel.getId()) && children.isEmpty()) {
            return null;
        }
        
        return branchLabel;
    }

    /**
     * 查找指定标签的根标签（一级标签）
     * @param label 当前标签
     * @param labelMap 标签映射
     * @return 根标签，如果未找到则返回null
     */
    private LabelHierarchyVo findRootLabel(LabelHierarchyVo label, Map<String, LabelHierarchyVo> labelMap) {
        // Walks up through the map by parentId until it reaches a level-1 label. It returns null
        // when a parent id is missing from the map, or when a label has no parent but is not level
        // 1.
        if (label.getLabelLevel() != null && label.getLabelLevel() == 1) {
            return label;
        }
        
        if (label.getParentId() != null && !label.getParentId().isEmpty()) {
            LabelHierarchyVo parent = labelMap.get(label.getParentId());
            if (parent != null) {
                return findRootLabel(parent, labelMap);
            }
        }
        
        return null;
    }

    /**
     * 创建推荐标签分支，只包含推荐的标签及其父子关系
     * @param currentLabel 当前标签
     * @param labelMap 标签映射
     * @param recommendLabelIds 推荐标签ID集合
     * @return 处理后的标签分支，如果当前节点不需要则返回null
     */
    private LabelHierarchyVo createRecommendBranch(LabelHierarchyVo currentLabel, 
                                                  Map<String, LabelHierarchyVo> labelMap, 
                                                  Set<String> recommendLabelIds) {
        // 创建当前标签的副本
        LabelHierarchyVo branchLabel = LabelHierarchyVo.fromLabelHierarchyVo(labelMap.get(currentLabel.getId()));
        
        // 递归处理子标签
        List<LabelHierarchyVo> children = new ArrayList<>();
        // Uses the same pruning as createRecommendBranchWithoutThirdLevel but skips no level. A
        // level-2 label stays in place, with its recommended level-3 children beneath it.
        for (LabelHierarchyVo label : labelMap.values()) {
            if (currentLabel.getId().equals(label.getParentId())) {
                LabelHierarchyVo childBranch = createRecommendBranch(label, labelMap, recommendLabelIds);
                if (childBranch != null) {
                    children.add(childBranch);
                }
            }
        }
        
        // 如果有子标签递归结果，则设置子列表
        if (!children.isEmpty()) {
            branchLabel.setChildrenList(children);
        }
        
        // 只有当前标签在推荐集合中，或者有推荐的子标签时才返回
        if (!recommendLabelIds.contains(currentLabel.getId()) && children.isEmpty()) {
            return null;
        }
        
        return branchLabel;
    }


    /**
     * 按照label_order对标签进行排序
     * @param labels 标签列表
     */
    private void sortLabelsByOrder(List<LabelHierarchyVo> labels) {
        // Returning on null or empty also ends the recursion at leaves.
        if (labels == null || labels.isEmpty()) {
            return;
        }
        
        // 按照label_order排序
        labels.sort((a, b) -> {
            // 如果order为null，则设置一个较大的值使其排在后面
            if (a.getLabelOrder() == null) a.setLabelOrder(Integer.MAX_VALUE);
            if (b.getLabelOrder() == null) b.setLabelOrder(Integer.MAX_VALUE);
            // The comparator writes Integer.MAX_VALUE into a null labelOrder on the VO itself, so
            // callers later see that value. Example: orders [3, null, 1] sort to [1, 3,
            // MAX_VALUE]. List.sort is stable, so equal orders keep their input order.
            return a.getLabelOrder().compareTo(b.getLabelOrder());
        });
        
        // 递归排序子标签
        for (LabelHierarchyVo label : labels) {
            if (label.getChildrenList() != null && !label.getChildrenList().isEmpty()) {
                // Recursion depth equals tree depth.
                sortLabelsByOrder(label.getChildrenList());
            }
        }
    }

    @Override
    public LabelListResponseVo getSelectedLabelsHierarchy(List<String> selectedIds) {
        // Null or empty input returns empty lists without querying.
        if (selectedIds == null || selectedIds.isEmpty()) {
            LabelListResponseVo response = new LabelListResponseVo();
            response.setList(new ArrayList<>());
            response.setRecommendList(new ArrayList<>());
            return response;
        }
        
        // 获取选中的标签及其父标签
        List<LabelEntity> selectedLabelEntities = getLabelsByIdsWithParents(selectedIds);
        
        // 转换为VO对象
        List<LabelHierarchyVo> labelVoList = selectedLabelEntities.stream().map(labelEntity -> {
            // The loaded entities include ancestors; only ids the caller passed are marked
            // selected, so ancestors stay unmarked.
            LabelHierarchyVo vo = LabelHierarchyVo.fromLabelEntity(labelEntity);
            // 标记为选中项
            if (selectedIds.contains(labelEntity.getId())) {
                vo.setSelected(1);
            }
            return vo;
        }).collect(Collectors.toList());
        
        // 构建选中标签的层级树
        List<LabelHierarchyVo> selectedLabelsHierarchy = buildLabelHierarchy(labelVoList);
        
        // list holds the selected labels under their ancestors, with level-1 labels as roots.
        LabelListResponseVo response = new LabelListResponseVo();
        response.setList(selectedLabelsHierarchy);
        response.setRecommendList(new ArrayList<>()); // 只需要当前项目已绑定的标签
        return response;
    }


    /**
     * 根据标签ID列表获取标签实体，包括其所有的父标签
     * @param ids 标签ID列表
     * @return 包含所有相关标签（包括父标签）的实体列表
     */
    @Override
    public List<LabelEntity> getLabelsByIdsWithParents(List<String> ids) {
        // 获取指定ID的标签
        Set<String> allIds = new HashSet<>(ids);
        // Only enabled labels are returned, and delFlag is not part of this filter. A disabled
        // selected label is dropped, and a disabled ancestor ends the upward walk, because its own
        // parent is never read.
        List<LabelEntity> labelList = labelEntityRepository.findByStatusAndIdIn(LabelEnum.STATUS_FLAG_ENABLED.getCode(), ids);
        
        // 查找所有父标签
        Set<String> parentIds = labelList.stream()
                .map(LabelEntity::getParentId)
                .filter(parentId -> parentId != null && !parentId.isEmpty())
                .collect(Collectors.toSet());
        
        // 循环查找所有父标签，直到没有新的父标签为止
        while (!parentIds.isEmpty()) {
            // Example: ids [C] with C → B → A. Round 1 adds B and loads it, then finds A. Round 2
            // adds A, finds no new parent, and exits. The final query fetches C, B and A again in
            // one call.
            allIds.addAll(parentIds);
            List<LabelEntity> parentLabels = labelEntityRepository.findByStatusAndIdIn(LabelEnum.STATUS_FLAG_ENABLED.getCode(), parentIds);
            // Excluding ids already collected keeps a loop in parentId from running forever. Each
            // round costs one query per ancestor level.
            parentIds = parentLabels.stream()
                    .map(LabelEntity::getParentId)
                    .filter(parentId -> parentId != null && !parentId.isEmpty() && !allIds.contains(parentId))
                    .collect(Collectors.toSet());
        }
        
        // 获取所有相关的标签
        return labelEntityRepository.findByStatusAndIdIn(LabelEnum.STATUS_FLAG_ENABLED.getCode(), allIds);
    }

    @Override
    public List<Map<String, Object>> getLabelNames() {
        // Level-1 labels that are not deleted, whatever their status.
        List<LabelEntity> labelEntities = labelEntityRepository.findByLabelLevelAndDelFlag(1, CommonEnum.NORMAL.getCode());
        return labelEntities.stream().map(labelEntity -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", labelEntity.getId());
            map.put("name", labelEntity.getLabelName());
            // Only the two level-1 labels whose codes match these enum values (case-insensitive)
            // get a children entry. Other maps have no "children" key at all.
            if(labelEntity.getLabelCode().equalsIgnoreCase(LabelEnum.LABEL_LEVEL_1_TASK.getValue()) || labelEntity.getLabelCode().equalsIgnoreCase(LabelEnum.LABEL_LEVEL_1_PROFESSIONAL.getValue())) {
                // One query per matching label; its children are filtered by delFlag only, not by
                // status.
                List<LabelEntity> childLabelEntities = labelEntityRepository.findByParentIdAndDelFlag(labelEntity.getId(), CommonEnum.NORMAL.getCode());
                List<Map<String, String>> childList = childLabelEntities.stream().map(childLabelEntity -> {
                    Map<String, String> childMap = new HashMap<>();
                    childMap.put("id", childLabelEntity.getId());
                    childMap.put("name", childLabelEntity.getLabelName());
                    return childMap;
                }).collect(Collectors.toList());
                map.put("children", childList);
            }
            return map;
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public boolean updateProjectStatus(String labelId, Integer status) {
        // Inside the transaction the entity from findOne is managed by JPA, so the new status is
        // written at commit without calling save.
        LabelEntity label = labelEntityRepository.findOne(labelId);
        label.setStatus(status);
        return true;
    }

    @Override
    @Transactional
    public boolean deleteLabel(String labelId) {
        // A soft delete: the row stays, and only this label is flagged. Its child labels keep
        // their own delFlag.
        LabelEntity label = labelEntityRepository.findOne(labelId);
        label.setDelFlag(CommonEnum.DELETED.getCode());
        return true;
    }

    @Override
    @Transactional
    public void createLabel(CreateLabelRequest request) {
        // Codes are unique only among non-deleted labels, so a code held by a deleted label can be
        // reused.
        Integer codeCount = labelEntityRepository.countByLabelCodeAndDelFlag(request.getLabelCode(), CommonEnum.NORMAL.getCode());
        if(codeCount > 0){
            throw new BusinessException("分类编码已存在");
        }
        LabelEntity labelEntity = new LabelEntity();
        labelEntity.setLabelName(request.getLabelName());
        // The Chinese name always mirrors labelName.
        labelEntity.setLabelChineseName(request.getLabelName());
        labelEntity.setLabelEnglishName(request.getLabelEngineName());
        labelEntity.setLabelCode(request.getLabelEngineName());
        labelEntity.setStatus(LabelEnum.STATUS_FLAG_ENABLED.getCode());
        labelEntity.setLabelCode(request.getLabelCode());
        labelEntity.setIconFile(request.getIconFile());
        labelEntity.setModelFlag(request.getModelFlag());
        labelEntity.setDatasetFlag(request.getDatasetFlag());
        labelEntity.setSquareFlag(request.getSquareFlag());
        labelEntity.setDescribe(request.getDescribe());
        // Without a parent, this method leaves labelLevel, maxLabelId and parentLabelName unset.
        if(StringUtils.isNotBlank(request.getParentId())){
            LabelEntity parentLabel = labelEntityRepository.findOne(request.getParentId());
            labelEntity.setParentId(request.getParentId());
            labelEntity.setParentLabelName(parentLabel.getLabelName());
            // The level is one below the parent's. Parent level 1 gives level 2, with maxLabelId
            // set to the parent. Parent level 2 gives level 3, with maxLabelId set to the
            // grandparent. A parent at any other level sets neither field.
            if(parentLabel.getLabelLevel() == 1){
                labelEntity.setLabelLevel(2);
                labelEntity.setMaxLabelId(request.getParentId());
            }else if(parentLabel.getLabelLevel() == 2){
                // Example: parent B (level 2, parent A) gives a new label at level 3 with
                // maxLabelId A. The lookup just confirms A's id, which equals B's parentId.
                LabelEntity maxParentLabel = labelEntityRepository.findOne(parentLabel.getParentId());
                labelEntity.setLabelLevel(3);
                labelEntity.setMaxLabelId(maxParentLabel.getId());
            }
        }
        labelEntityRepository.save(labelEntity);
    }

    @Override
    @Transactional
    public void updateLabel(UpdateLabelRequest request) {
        LabelEntity labelEntity = labelEntityRepository.findOne(request.getId());
        // Excludes this label's own id, so keeping its current code passes the check.
        Integer codeCount = labelEntityRepository.countByLabelCodeAndIdNotAndDelFlag(request.getLabelCode(), request.getId(), CommonEnum.NORMAL.getCode());
        if (codeCount > 0) {
            throw new BusinessException("分类编码已存在");
        }
        // An unknown id changes nothing and raises no error.
        if (labelEntity != null) {
            labelEntity.setLabelName(request.getLabelName());
            labelEntity.setLabelChineseName(request.getLabelName());
            labelEntity.setLabelEnglishName(request.getLabelEngineName());
            labelEntity.setLabelCode(request.getLabelEngineName());
            // Every update re-enables the label, whatever its status was.
            labelEntity.setStatus(LabelEnum.STATUS_FLAG_ENABLED.getCode());
            labelEntity.setLabelCode(request.getLabelCode());
            labelEntity.setIconFile(request.getIconFile());
            labelEntity.setModelFlag(request.getModelFlag());
            labelEntity.setDatasetFlag(request.getDatasetFlag());
            labelEntity.setSquareFlag(request.getSquareFlag());
            labelEntity.setDescribe(request.getDescribe());
            // A blank parentId keeps the existing parent, level and maxLabelId. A new parent
            // recomputes these for this label only, not for its descendants.
            if (StringUtils.isNotBlank(request.getParentId())) {
                LabelEntity parentLabel = labelEntityRepository.findOne(request.getParentId());
                labelEntity.setParentId(request.getParentId());
                labelEntity.setParentLabelName(parentLabel.getLabelName());
                if (parentLabel.getLabelLevel() == 1) {
                    labelEntity.setLabelLevel(2);
                    labelEntity.setMaxLabelId(request.getParentId());
                } else if (parentLabel.getLabelLevel() == 2) {
                    LabelEntity maxParentLabel = labelEntityRepository.findOne(parentLabel.getParentId());
                    labelEntity.setLabelLevel(3);
                    labelEntity.setMaxLabelId(maxParentLabel.getId());
                }
            }
        }
    }

    @Override
    public GetLabelDetailResponse getLabelDetailById(String id) {
        // An unknown id returns an empty response with null fields instead of throwing.
        LabelEntity labelEntity = labelEntityRepository.findOne(id);
        GetLabelDetailResponse response = new GetLabelDetailResponse();
        if(labelEntity != null){
            response.setId(labelEntity.getId());
            response.setLabelName(labelEntity.getLabelName());
            // The English name is returned under the labelEngineName field, which the create and
            // update requests also use.
            response.setLabelEngineName(labelEntity.getLabelEnglishName());
            response.setIconFile(labelEntity.getIconFile());
            response.setModelFlag(labelEntity.getModelFlag());
            response.setDatasetFlag(labelEntity.getDatasetFlag());
            response.setSquareFlag(labelEntity.getSquareFlag());
            response.setParentId(labelEntity.getParentId());
            response.setDescribe(labelEntity.getDescribe());
        }
        return response;
    }
}
