/*
 * Exposes REST endpoints for hyperparameter-tuning experiments, their trials and saved experiment
 * parameter sets. Each handler passes its request body or path variables straight to AutoMLService
 * and returns that result unchanged. The handlers keep no state of their own. Only the list and
 * remove handlers apply @Valid to their bodies. Several handlers declare the Kubernetes client's
 * ApiException or a plain Exception, so failures from the service reach Spring's exception
 * handling.
 */
package com.lannetra.server.automl;

import com.lannetra.server.automl.domain.ExperimentDetailVO;
import com.lannetra.server.automl.domain.ExperimentEditRequestDto;
import com.lannetra.server.automl.domain.ExperimentInfoVO;
import com.lannetra.server.automl.domain.ExperimentVO;
import com.lannetra.server.automl.domain.TrialListVO;
import com.lannetra.server.model.request.ExperimentParamRequest;
import com.lannetra.server.model.request.ExperimentRequest;
import com.lannetra.server.model.request.ExperimentSortPageRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.JobParamSortPageRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.response.ExperimentParamModel;
import com.lannetra.server.model.response.ExperimentParamsResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.openapi.ApiException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"autoML"})
@RestController
public class AutoMLController {
    @Autowired
    private AutoMLService autoMLService;

    // ExperimentRequest carries no @Valid, so its field constraints are not checked at this layer.
    @ApiOperation(value = "创建experiment", notes = "v3.3修改，接口传参-新增参数saveParam，paramName，paramRemark，返回新增参数error")
    @PostMapping(value = "api/experiment")
    public ResultResponse create(@RequestBody ExperimentRequest dto) throws Exception {
        return autoMLService.create(dto);
    }

    //查询列表
    @ApiOperation(value = "获取试验列表")
    @PostMapping(value = "api/experiments")
    public ListResultResponse<ExperimentVO> list(@RequestBody @Valid ExperimentSortPageRequest dto) throws Exception {
        return autoMLService.list(dto);
    }

    //删除experiment
    @ApiOperation(value = "删除试验")
    @PostMapping({"api/experiments/remove"})
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto) throws ApiException {
        return autoMLService.remove(dto);
    }

    //修改name
    @ApiOperation(value = "修改试验名称")
    @PutMapping({"api/experiment/{id}/{name}"})
    public ResultResponse nameEdit(@PathVariable("id") Long id, @PathVariable("name") String name) {
        return autoMLService.nameEdit(id, name);
    }

    //查询自动机器学习详情
    @ApiOperation(value = "获取试验详情")
    @GetMapping(value = "api/experiment/{id}")
    public ExperimentInfoVO getExperiment(@PathVariable("id") Long id) throws Exception {
        return autoMLService.getDetail(id);
    }

    //查询自动机器学习的JobList
    @ApiOperation(value = "获取试验训练列表")
    @GetMapping(value = "api/experiment/{id}/trials")
    public TrialListVO listTrials(@PathVariable("id") Long id) throws Exception {
        return autoMLService.listTrials(id);
    }

    //获取自动机器学习的配置
    @ApiOperation(value = "获取试验配置")
    @GetMapping(value = "api/experiment/{id}/detail")
    public ExperimentDetailVO experimentDetail(@PathVariable("id") Long id) throws Exception {
        return autoMLService.experimentDetail(id);
    }

    // Returned as a plain String body, not as a JSON object.
    @ApiOperation(value = "获取试验yaml")
    @GetMapping(value = "api/experiment/{id}/yaml")
    public String experimentYaml(@PathVariable("id") Long id) throws ApiException {
        return autoMLService.experimentYaml(id);
    }

    // The path gives namespace and then name, but the service receives them in the order (name,
    // namespace); keep this mapping if either signature changes.
    @ApiOperation(value = "获取试验指标详情")
    @GetMapping(value = "api/trial/{namespace}/{name}")
    public String trialMetric(@PathVariable("namespace") String namespace, @PathVariable("name") String name) throws ApiException{
        return autoMLService.trialMetric(name, namespace);
    }



    @ApiOperation(value = "获取参数管理列表", notes = "v3.3新增")
    @PostMapping({"api/experiment/param/list"})
    public ListResultResponse<ExperimentParamModel> list(@RequestBody @Valid JobParamSortPageRequest dto) {
        return autoMLService.listParam(dto);
    }

    // Overloads the name trialMetric but returns the stored parameter set for a parameter id
    // through getParam.
    @ApiOperation(value = "获取参数详情", notes = "v3.3新增")
    @GetMapping(value = "api/experiment/param/{id}")
    public ExperimentParamsResponse trialMetric(@PathVariable("id") @ApiParam("参数id") Long id) {
        return autoMLService.getParam(id);
    }

    // Deletes parameter sets by id list; unlike experiment removal, it declares no ApiException.
    @ApiOperation(value = "删除参数", notes = "v3.3新增")
    @PostMapping({"api/experiment/param/remove"})
    public ResultResponse removeParam(@RequestBody @Valid IdsRequest dto) {
        return autoMLService.removeParam(dto);
    }

    @ApiOperation(value = "编辑参数", notes = "v3.3新增")
    @PostMapping({"api/experiment/param/edit"})
    public ResultResponse editParam(@RequestBody ExperimentEditRequestDto dto) {
        return autoMLService.editParam(dto);
    }

    @ApiOperation(value = "修改参数备注", notes = "v3.3新增")
    @PostMapping({"api/experiment/param/remark"})
    public ResultResponse editParamRemark(@RequestBody RemarkUpdateRequest dto) {
        return autoMLService.editParamRemark(dto);
    }

    // Start and stop are PUT requests keyed by experiment id; only start declares a checked
    // Exception.
    @ApiOperation(value = "启动试验", notes = "v3.3新增")
    @PutMapping({"api/experiment/start/{id}"})
    public ResultResponse start(@PathVariable("id") @ApiParam(value = "试验id") Long id) throws Exception {
        return autoMLService.start(id);
    }

    @ApiOperation(value = "停止试验", notes = "v3.3新增")
    @PutMapping({"api/experiment/stop/{id}"})
    public ResultResponse stop(@PathVariable("id") @ApiParam(value = "试验id") Long id) {
        return autoMLService.stop(id);
    }

    // Takes no input; the service's quota check decides whether resources are available for
    // tuning.
    @ApiOperation("超参调优-资源是否可用")
    @RequestMapping(value = "/api/experiment/quota", method = RequestMethod.GET)
    public ResultResponse automlQuota() {
        return autoMLService.checkAutomlQuota();
    }

    @ApiOperation(value = "保存参数（v3.4新增接口）", notes = "v3.4新增接口")
    @PostMapping(value = "api/experiment/param/save")
    public ResultResponse saveParam(@RequestBody ExperimentParamRequest dto) {
        return autoMLService.saveParam(dto);
    }

    // Returns the same ExperimentParamsResponse type as the parameter-detail endpoint, but is
    // keyed by experiment id rather than parameter id.
    @ApiOperation(value = "获取超参调优的参数信息（v3.4新增接口）", notes = "v3.4新增接口")
    @GetMapping({"api/experiment/{id}/info"})
    public ExperimentParamsResponse getAutomlInfo(@PathVariable("id") @ApiParam(value = "试验id") Long id) throws Exception {
        return autoMLService.getAutomlInfo(id);
    }
}
