/*
 * Declares the label operations used for projects: paged and map-based listing, tree views that
 * add parent labels or put selected labels at the root, name listing, and create, update, delete
 * and detail lookup by id.
 */
package com.lannetra.server.service;

import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.request.CreateLabelRequest;
import com.lannetra.server.request.LabelListParamRequest;
import com.lannetra.server.request.UpdateLabelRequest;
import com.lannetra.server.response.GetLabelDetailResponse;
import com.lannetra.server.vo.LabelListResponseVo;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

public interface LabelService {
  /**
   * Returns a Spring Data page of entities, with the project id given apart from the request.
   */
  Page<LabelEntity> getLabelListPage(LabelListParamRequest request,String projectId);

  /**
   * Takes only the request and returns a map rather than a page.
   */
  Map<String,Object> getLabelList(LabelListParamRequest request);
  /**
   * 获取项目下的标签列表（带数据处理）
   */
  LabelListResponseVo getLabelListWhitDataProcessing(String projectId);

  /**
   * 获取项目下选中标签的列表
   */
  LabelListResponseVo getLabelListWhitDataProcessing(String projectId, List<String> selectedLabelIds);

  /**
   * 根据标签ID列表获取标签列表，并补充父级标签
   */
  List<LabelEntity> getLabelsByIdsWithParents(List<String> labelIds);

  /**
   * 根据标签ID列表获取标签层级结构，并将选中的标签放置到树根节点
   */
  LabelListResponseVo getSelectedLabelsHierarchy(List<String> labelIds);

  List<Map<String,Object>> getLabelNames();

  boolean updateProjectStatus(String projectId,Integer bo);

  boolean deleteLabel(String id);

  void createLabel(CreateLabelRequest request);

  void updateLabel(UpdateLabelRequest request);

  GetLabelDetailResponse getLabelDetailById(String id);
}
