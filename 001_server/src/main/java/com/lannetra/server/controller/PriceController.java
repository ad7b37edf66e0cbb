/*
 * Serves the finance price list for one domain and saves edits to those prices. listPrice reads
 * the domain id from a request attribute and loads non-deleted prices in two passes, every type
 * except 1 and then type 1. It turns each price into a response row and groups the rows into
 * storage, CPU, memory and GPU lists. editPrices loads the same domain's non-deleted prices and
 * matches the submitted entries to them by id. It range-checks each new amount, sets it on the
 * loaded entity and leaves before/after text in request attributes. No save method is called, so
 * the changes rest on the entities loaded inside the "transactionManager" transaction.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Price;
import com.lannetra.server.model.request.EditPricesRequest;
import com.lannetra.server.model.request.PricesRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.ListPricesResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 财务管理-定价管理
 */
@RestController
@Api(description = "财务管理-定价管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PriceController extends BaseController {
    private static final Logger logger = Logger.getLogger(PriceController.class);
    /**
     * Both endpoints share this path: GET lists prices and PUT saves them.
     */
    public static final String BASE_PATH = "/v1.1/mgr/price";

    @Autowired
    private PriceRepository priceRepository;
    @Autowired
    private PricePackageRepository pricePackageRepository;
    /**
     * Resolves message keys into the unit labels, group names and error texts these endpoints
     * return.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Read-only listing, gated by the "user:selectprice" permission.
     */
    @RequiresPermissions("user:selectprice")
    @RequestMapping(method = RequestMethod.GET, value = BASE_PATH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "定价管理列表", notes = "")
    public BaseResultListResponse<Map<String, Object>> listPrice(HttpServletRequest request) {
        // The domain defaults to -1. If the "domain" attribute is missing or not numeric, the
        // exception is swallowed and the queries below run for domain id -1.
        Domain d      = new Domain();
        int    domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        // The int goes through a string to reach Long, so 7 becomes "7" and then 7L.
        d.setId(Long.valueOf(domain + ""));
        BaseResultListResponse<Map<String, Object>> res = new BaseResultListResponse<Map<String, Object>>();
        try {
            // These four maps become the groups of the response list, each holding a "key" label
            // and a "data" row list.
            Map<String, Object>               cpu_map     = new HashMap<String, Object>();
            Map<String, Object>               gpu_map     = new HashMap<String, Object>();
            Map<String, Object>               mem_map     = new HashMap<String, Object>();
            Map<String, Object>               storage_map = new HashMap<String, Object>();
            List<ListPricesResponse>          cpu         = new ArrayList<>();
            List<ListPricesResponse>          memory      = new ArrayList<>();
            List<ListPricesResponse>          storage     = new ArrayList<>();
            List<ListPricesResponse>          gpu         = new ArrayList<>();
            // Loads every non-deleted price of the domain whose type is not 1. Type 1 prices are
            // loaded separately below because they carry a deletability check.
            List<Price> pricesNotGPUList = priceRepository.findByTypeNotAndDomainAndDeleted(1, d, 0);
            if (null != pricesNotGPUList && pricesNotGPUList.size() > 0) {
                for (Price price : pricesNotGPUList) {
                    ListPricesResponse listPricesResponseDto = new ListPricesResponse();
                    listPricesResponseDto.setGuid(price.getGuid());
                    listPricesResponseDto.setType(price.getType());
                    listPricesResponseDto.setId(price.getId());
                    listPricesResponseDto.setMoney(price.getPrice());
                    listPricesResponseDto.setName(price.getChargeItem());
                    // Prices loaded in this pass are always reported as not deletable.
                    listPricesResponseDto.setIsdel(false);
                    String price_unit  = price.getPriceUnit() != null ? price.getPriceUnit() : "";
                    String quantity_unit = "";
                    // A quantity of exactly 1 is left out of the unit text, so with a quantity
                    // unit "GB" a quantity of 1 gives "GB" and a quantity of 2 gives "2GB".
                    if (price.getQuantity() != null && price.getQuantity() != 1) {
                        quantity_unit += price.getQuantity();
                    }
                    if (price.getQuantityUnit() != null) {
                        quantity_unit += price.getQuantityUnit();
                    }
                    String minute_unit = "";
                    // Unit codes 1 to 6 map to second, minute, hour, day, month and year. Any
                    // other code, or null, leaves the time part empty.
                    if (price.getUnit() != null) {
                        if (price.getUnit() == 1) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.second");
                        } else if (price.getUnit() == 2) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.minute");
                        } else if (price.getUnit() == 3) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.hour");
                        } else if (price.getUnit() == 4) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.day");
                        } else if (price.getUnit() == 5) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.month");
                        } else if (price.getUnit() == 6) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.year");
                        }
                    }
                    String unit = price_unit + "/(" + minute_unit + "*" + quantity_unit + ")";
                    listPricesResponseDto.setUnit(unit);
                    if (StringUtils.isEmpty(price.getType() + "")) {
                        price.setType(0);
                    }
                    // Types 2, 3 and 4 go to the CPU, memory and storage lists with a fixed unit
                    // message in place of the composed text. A row of any other type is built but
                    // added to no list.
                    if (2 == price.getType()) {
                        unit = messageUtil.getMessage("msg.operationloginterceptor.2.0.unit.cpu");
                        listPricesResponseDto.setUnit(unit);
                        cpu.add(listPricesResponseDto);
                    } else if (3 == price.getType()) {
                        unit = messageUtil.getMessage("msg.operationloginterceptor.2.0.unit.memory");
                        listPricesResponseDto.setUnit(unit);
                        memory.add(listPricesResponseDto);
                    } else if (4 == price.getType()) {
                        unit = messageUtil.getMessage("msg.operationloginterceptor.2.0.unit.storage");
                        listPricesResponseDto.setUnit(unit);
                        storage.add(listPricesResponseDto);
                    }
                }
            }
            // Second pass, over non-deleted type 1 prices of the same domain, which become the GPU
            // group.
            List<Price> pricesGPUList = priceRepository.findByTypeAndDomainAndDeleted(1, d, 0);

            if (null != pricesGPUList && pricesGPUList.size() > 0) {
                for (Price price : pricesGPUList) {
                    // Runs one count query per GPU price, counting the packages that reference it.
                    // The result decides the isdel flag below.
                    Long count = pricePackageRepository.countByGpu(price);
                    ListPricesResponse listPricesResponseDto = new ListPricesResponse();
                    listPricesResponseDto.setGuid(price.getGuid());
                    listPricesResponseDto.setType(price.getType());
                    listPricesResponseDto.setId(price.getId());
                    listPricesResponseDto.setMoney(price.getPrice());
                    listPricesResponseDto.setName(price.getChargeItem());
                    // a GPU price still used by a package cannot be deleted
                    if (count > 0) {
                        listPricesResponseDto.setIsdel(false);
                    } else {
                        listPricesResponseDto.setIsdel(true);
                    }
                    String price_unit  = price.getPriceUnit() != null ? price.getPriceUnit() : "";
                    String quantity_unit = "";
                    if (price.getQuantity() != null && price.getQuantity() != 1) {
                        quantity_unit += price.getQuantity();
                    }
                    if (price.getQuantityUnit() != null) {
                        quantity_unit += price.getQuantityUnit();
                    }
                    String minute_unit = "";
                    if (price.getUnit() != null) {
                        if (price.getUnit() == 1) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.second");
                        } else if (price.getUnit() == 2) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.minute");
                        } else if (price.getUnit() == 3) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.hour");
                        } else if (price.getUnit() == 4) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.day");
                        } else if (price.getUnit() == 5) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.month");
                        } else if (price.getUnit() == 6) {
                            minute_unit = messageUtil.getMessage("msg.price.unit.year");
                        }
                    }
                    String unit = price_unit + "/(" + minute_unit + "*" + quantity_unit + ")";
                    listPricesResponseDto.setUnit(unit);

                    // The query already restricts this pass to type 1, so every row here ends up
                    // in the GPU list with the fixed GPU unit label.
                    if (1 == price.getType()) {
                        unit = messageUtil.getMessage("msg.operationloginterceptor.2.0.unit.gpu");
                        listPricesResponseDto.setUnit(unit);
                        gpu.add(listPricesResponseDto);
                    }
                }
            }
            // Groups are added in the order storage, CPU, memory, GPU. The first three appear only
            // when they have rows.
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            if (storage.size() > 0) {
                storage_map.put("key", messageUtil.getMessage("msg.storage.name"));
                storage_map.put("data", storage);
                l.add(storage_map);
            }
            if (cpu.size() > 0) {
                // The CPU and GPU group labels are fixed strings, while storage and memory use
                // message keys.
                cpu_map.put("key", "CPU");
                cpu_map.put("data", cpu);
                l.add(cpu_map);
            }
            if (memory.size() > 0) {
                mem_map.put("key", messageUtil.getMessage("msg.engine.memory"));
                mem_map.put("data", memory);
                l.add(mem_map);
            }
            // The GPU group is always added, even when its data list is empty.
            gpu_map.put("key", "GPU");
            gpu_map.put("data", gpu);
            l.add(gpu_map);
            res.setList(l);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.price.getlist.error"));
            return res;
        }
    }

    /**
     * Saves submitted prices, gated by the "user:editprice" permission.
     */
    @RequiresPermissions("user:editprice")
    @RequestMapping(method = RequestMethod.PUT, value = BASE_PATH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "定价管理列表保存", notes = "")
    public OperationResponse editPrices(@RequestBody EditPricesRequest dto, HttpServletRequest request) {
        // Same domain lookup as listPrice: a missing or non-numeric attribute leaves the id at -1.
        Domain d      = new Domain();
        int    domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());
        } catch (Exception e) {
        }
        d.setId(Long.valueOf(domain + ""));
        OperationResponse res = new OperationResponse();
        // The code starts at 1 so that the catch path returns a failure. It becomes 0 only after
        // the whole loop finishes.
        res.setCode(1);
        // These attributes describe the operation for processing after the handler. "content"
        // holds a message key, not text.
        request.setAttribute("menu", "user:editprice");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.price");
        request.setAttribute("param", "");
        try {
            StringBuffer content_details_before = new StringBuffer();
            StringBuffer content_details_after  = new StringBuffer();
            List<String> errorList           = new ArrayList<>();
            if (null != dto.getPriceList() && dto.getPriceList().size() > 0) {
                // Only the domain's non-deleted prices can be edited. Submitted ids outside this
                // set match nothing and are ignored.
                List<Price>          p_l         = priceRepository.findByDomainAndDeleted(d, 0);
                Iterator<PricesRequest> ed_iterator = dto.getPriceList().iterator();
                Iterator<Price>         p_iterator  = p_l.iterator();
                // For each stored price, the remaining submitted entries are scanned for the same
                // id. A matched entry is removed from the request list and the scan stops, so each
                // entry is applied at most once. A second entry with the same id is left
                // unmatched.
                while (p_iterator.hasNext()) {
                    Price p     = p_iterator.next();
                    Price p_old = new Price();
                    // Snapshot taken before any change, so the "before" text shows the old amount.
                    BeanUtils.copyProperties(p, p_old);
                    boolean flag = false;
                    ed_iterator = dto.getPriceList().iterator();
                    while (ed_iterator.hasNext()) {
                        PricesRequest ed = ed_iterator.next();
                        if (!StringUtils.isEmpty(ed.getId() + "")) {
                            if (p.getId().longValue() == ed.getId().longValue()) {
                                // An entry with an empty name is still consumed by its matching
                                // id, but nothing is applied or logged for it.
                                if (!StringUtils.isEmpty(ed.getName())) {
                                    boolean issave = true;
                                    // An amount is accepted only when it is present and between 0
                                    // and 1000000 inclusive. For example, -1 or 1000000.01 leaves
                                    // the price unchanged and adds its charge item to errorList.
                                    if (StringUtils.isEmpty(ed.getMoney() + "")) {
                                        issave = false;
                                    } else {
                                        if (ed.getMoney() < 0.00 || ed.getMoney() > 1000000.00) {
                                            issave = false;
                                        }
                                    }
                                    if (issave) {
                                        p.setPrice(ed.getMoney());
                                    } else {
                                        errorList.add(p.getChargeItem());
                                    }
                                    // The unit is a bracketed message-key marker, not resolved
                                    // text. Types outside 1 to 4 keep the CPU marker.
                                    String unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
                                    if (p.getType() == 1) {
                                        unit = "[[msg.operationloginterceptor.2.0.unit.gpu]]";
                                    } else if (p.getType() == 2) {
                                        unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
                                    } else if (p.getType() == 3) {
                                        unit = "[[msg.operationloginterceptor.2.0.unit.memory]]";
                                    } else if (p.getType() == 4) {
                                        unit = "[[msg.operationloginterceptor.2.0.unit.storage]]";
                                    }
                                    // The property map's text loses its braces, so "{a=1, b=2}"
                                    // becomes "a=1, b=2". The unit marker follows, then the
                                    // literal characters %n as a record separator.
                                    content_details_before.append(OperatorBaseUtil.changeValueToMap(p_old).toString().replaceAll("\\{", "").replaceAll("\\}", "") + unit + "" + "%n");
                                    content_details_after.append(OperatorBaseUtil.changeValueToMap(p).toString().replaceAll("\\{", "").replaceAll("\\}", "") + unit + "" + "%n");
                                    flag = true;
                                }
                                ed_iterator.remove();
                                break;
                            }
                        }
                    }
                    // Matched prices are dropped from the in-memory list only. This does not
                    // delete the stored rows.
                    if (flag) {
                        p_iterator.remove();
                    }
                }
            }
            // Out-of-range amounts do not fail the request. The code is still 0, and the message
            // lists the rejected items, for example "[itemA, itemB]" followed by the update error
            // text.
            if (errorList.size() > 0) {
                res.setMessage(errorList.toString() + messageUtil.getMessage("msg.price.update.error"));
            }
            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);
            // Set only on the success path, after both detail buffers are complete.
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // The exception is caught, so rollbackFor never fires. Marking the transaction
            // rollback-only discards any prices already changed in the loop.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            res.setMessage(messageUtil.getMessage("msg.price.update.error"));
            return res;
        }
    }
}
