/*
 * Exercises portal entries, register page entries, option settings, host-path and CAS settings,
 * the register GPU setting and system settings through their controllers, checking both the
 * responses and the rows left in the repositories. Tests that change shipped rows read them first
 * and put them back in a finally block; tests that add rows delete them there or at their end.
 * unique() gives new entries their keys. One test logs in, through the base class's subject, a
 * manager whose role only sees the global settings, and checks that a CAS edit is refused.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.common.Md5;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.RegisterConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserConfigsRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.RegisterConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.UserConfigs;
import com.lannetra.server.model.request.CreatePortalConfigRequest;
import com.lannetra.server.model.request.CreateSystemConfigRequest;
import com.lannetra.server.model.request.EditCasConfigRequest;
import com.lannetra.server.model.request.EditHostPathConfigRequest;
import com.lannetra.server.model.request.EditOptionSettingRequest;
import com.lannetra.server.model.request.EditPortalConfigCarouseRequest;
import com.lannetra.server.model.request.EditRegisterConfigRequest;
import com.lannetra.server.model.request.EditRegisterPageRequest;
import com.lannetra.server.model.request.EditSystemConfigRequest;
import com.lannetra.server.model.request.ModPortalConfigRequest;
import com.lannetra.server.model.request.PortalConfigSortRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.GetCasConfigResponse;
import com.lannetra.server.model.response.GetHostPathConfigResponse;
import com.lannetra.server.model.response.GetOptionSettingsResponse;
import com.lannetra.server.model.response.GetSystemConfigsResponse;
import com.lannetra.server.model.response.ListRegisterConfigResponse;
import com.lannetra.server.model.response.ListSystemConfigsResponse;
import com.lannetra.server.model.response.ListUserConfigResponse;
import com.lannetra.server.model.response.PortalConfigResponse;
import com.lannetra.server.model.response.ResultListRegisterConfigResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** Portal, register page, system settings and global settings of the management server. */
class PortalConfigTest extends ManagementTestBase {

    @Autowired
    private SystemConfigController systemConfigController;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private PortalConfigController portalConfigController;
    @Autowired
    private PortalConfigRepository portalConfigRepository;
    @Autowired
    private RegisterPageController registerPageController;
    @Autowired
    private UserConfigsRepository userConfigsRepository;
    @Autowired
    private GlobalConfigController globalConfigController;
    @Autowired
    private RegisterConfigRepository registerConfigRepository;
    @Autowired
    private PriceRepository priceRepository;

    /**
     * Returns "t3" plus the first 12 hex characters of a UUID, 14 characters in all, used as
     * portal keys and as the guid and charge item of a price.
     */
    private static String unique() {
        return "t3" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    @Test
    void portalEntriesAreAddedUnderTheirParentOrderedSwappedSwitchedAndDeleted() {
        // The parent row is saved directly through the repository, so the controller only has to
        // add children under an existing id.
        PortalConfig parent = new PortalConfig();
        parent.setPortalKey(unique());
        parent.setName("parent");
        parent.setStatus(0);
        parent.setOrders(1);
        parent = portalConfigRepository.save(parent);
        try {
            CreatePortalConfigRequest create = new CreatePortalConfigRequest();
            // The logo is given as a bare /ai-pic path; the list answers it with the object-store
            // address in front, while the detail returns it unchanged.
            create.setParentid(parent.getId());
            create.setLogoUrl(Collections.singletonList("/ai-pic/a.png"));
            create.setExpect(false);
            create.setStatus(true);
            create.setName("first");
            assertEquals(0, portalConfigController.newCarouse(create, request).getCode());
            // The same request object is reused with only the name changed. The list gives the
            // first entry order 1 and this one order 2.
            create.setName("second");
            assertEquals(0, portalConfigController.newCarouse(create, request).getCode());

            // The three leading filters are null and the parent id narrows the list to this
            // parent's children, on page 1 with size 10.
            ResultListResponse<PortalConfigResponse> list = portalConfigController.portalConfig(null, null, null,
                    parent.getId().intValue(), 1, 10, request);
            assertEquals(0, list.getCode());
            assertEquals(2, portalConfigRepository.findByParentId(parent.getId()).size(), "repo");
            // On failure, the message shows the response's own message and size to help find the
            // cause.
            assertEquals(2L, list.getTotal(), list.getMessage() + list.getSize());
            PortalConfigResponse first = list.getList().get(0);
            PortalConfigResponse second = list.getList().get(1);
            assertEquals("first", first.getName());
            assertEquals(Integer.valueOf(1), first.getOrder());
            assertEquals(Integer.valueOf(2), second.getOrder());
            // The request's status true comes back as 0 here, while the change below to 1 reads
            // back as 1.
            assertEquals(0, first.getStatus());
            // the stored /ai-pic path is answered with the domain's object store in front
            assertEquals(Collections.singletonList("http://127.0.0.1:9000/ai-pic/a.png"), first.getLogoUrl());

            // Sorting two entries swaps their orders, so 1 and 2 become 2 and 1.
            PortalConfigSortRequest sort = new PortalConfigSortRequest();
            sort.setFirstId(first.getId());
            sort.setSecondId(second.getId());
            assertEquals(0, portalConfigController.portalConfigSort(sort, request).getCode());
            assertEquals(Integer.valueOf(2), portalConfigRepository.findOne(first.getId()).getOrders());
            assertEquals(Integer.valueOf(1), portalConfigRepository.findOne(second.getId()).getOrders());

            ModPortalConfigRequest mod = new ModPortalConfigRequest();
            mod.setId(first.getId());
            mod.setStatus(1);
            assertEquals(0, portalConfigController.modeCase(mod, request).getCode());
            @SuppressWarnings("unchecked")
            PortalConfigResponse detail = ((BaseResultListResponse<PortalConfigResponse>) portalConfigController
                    .detailPortal(first.getId(), request)).getList().get(0);
            assertEquals(1, detail.getStatus());
            assertEquals(Collections.singletonList("/ai-pic/a.png"), detail.getLogoUrl());

            assertEquals(0, portalConfigController.delFrame(first.getId(), request).getCode());
            assertNull(portalConfigRepository.findOne(first.getId()));

            // a parent that does not exist and a missing name are refused
            create.setParentid(-1L);
            ResultResponse res = portalConfigController.newCarouse(create, request);
            assertEquals(3, res.getCode());
            assertEquals("The item does not exist.", res.getMessage());
            // The parent is still -1, yet the message is about the name, so the name is checked
            // before the parent is looked up.
            create.setName("");
            res = portalConfigController.newCarouse(create, request);
            assertEquals(3, res.getCode());
            assertEquals("The name cannot be empty.", res.getMessage());
        } finally {
            // The remaining child is removed before its parent.
            portalConfigRepository.delete(portalConfigRepository.findByParentId(parent.getId()));
            portalConfigRepository.delete(parent);
        }
    }

    @Test
    void aBatchEditWithAnUnknownEntryChangesNothing() {
        PortalConfig entry = new PortalConfig();
        entry.setPortalKey(unique());
        entry.setName("before");
        entry.setStatus(0);
        entry.setOrders(1);
        entry = portalConfigRepository.save(entry);
        try {
            EditPortalConfigCarouseRequest edit = new EditPortalConfigCarouseRequest();
            edit.setId(entry.getId());
            edit.setName("after");
            edit.setExpect(false);
            // Id -1 matches no entry, so this second item makes the whole batch fail.
            EditPortalConfigCarouseRequest unknown = new EditPortalConfigCarouseRequest();
            unknown.setId(-1L);
            unknown.setName("unknown");
            unknown.setExpect(false);

            ResultResponse res = portalConfigController.saveCarouse(Arrays.asList(edit, unknown), request);
            assertEquals(3, res.getCode());
            // The name is read back after a fresh request and is still "before", so the valid
            // first item of the refused batch was not kept.
            nextRequest();
            assertEquals("before", portalConfigRepository.findOne(entry.getId()).getName());
        } finally {
            portalConfigRepository.delete(entry.getId());
        }
    }

    @Test
    void registerPageEntriesAreListedAndEdited() {
        ResultListResponse<ListUserConfigResponse> list = registerPageController.listUserConfig(request);
        assertEquals(0, list.getCode());
        // the shipped entry "email"
        ListUserConfigResponse email = list.getList().stream().filter(c -> "email".equals(c.getName())).findFirst().get();
        UserConfigs config = userConfigsRepository.findOne(email.getId());
        UserConfigs before = new UserConfigs();
        // Copies every property into a detached object, which the finally block saves to restore
        // the shipped row.
        BeanUtils.copyProperties(config, before);
        try {
            EditRegisterPageRequest edit = new EditRegisterPageRequest();
            edit.setId(config.getId());
            edit.setName("email");
            // Flips the status between 0 and 1: 1 - 0 = 1 and 1 - 1 = 0.
            edit.setStatus(1 - config.getStatus());
            edit.setRemark("after");
            assertEquals(0, registerPageController.editRegisterPage(Collections.singletonList(edit), request).getCode());
            UserConfigs stored = userConfigsRepository.findOne(config.getId());
            assertEquals(1 - before.getStatus(), stored.getStatus());
            // the remarks of entries 1 and 2 are kept as stored
            assertEquals(config.getId() <= 2 ? before.getRemark() : "after", stored.getRemark());

            // An empty list is refused with code 3.
            ResultResponse res = registerPageController.editRegisterPage(new ArrayList<>(), request);
            assertEquals(3, res.getCode());
            assertEquals("Failed to get the registration page settings.", res.getMessage());
        } finally {
            userConfigsRepository.save(before);
        }
    }

    @Test
    void optionSettingsAreReadOrderedAndEditedWithinTheirLimits() {
        Long domain = domainId();
        List<SystemConfig> originals = new ArrayList<>();
        // Each key is per domain, the prefix followed by the domain id; for domain 1 the first is
        // "RESOURCE_CONFIG_1".
        for (String key : Arrays.asList("RESOURCE_CONFIG_", "AI_MODEL_SERVICE_INSTANCES_", "NUMBER_OF_NODES_",
                "NUMBER_OF_NODES_JOB_", "STORAGE_TYPE_CONFIG_")) {
            SystemConfig c = systemConfigRepository.findByConfigName(key + domain);
            // A setting missing for this domain is skipped, so only settings that existed are
            // restored.
            if (c != null) {
                originals.add(copy(c));
            }
        }
        try {
            ResultListResponse<GetOptionSettingsResponse> got = globalConfigController.getOptionSettings(request);
            assertEquals(0, got.getCode());
            GetOptionSettingsResponse settings = got.getList().get(0);
            // purchase periods come back grouped weeks, months, years, each by its number
            String periods = settings.getResourceConfig();
            assertTrue(periods.indexOf("w_3") < periods.indexOf("m_1") && periods.indexOf("m_6") < periods.indexOf("y_1"), periods);

            EditOptionSettingRequest edit = new EditOptionSettingRequest();
            // Both the nodes and the purchase periods are given out of order, to show that they
            // are stored sorted.
            edit.setNodes("{\"node_2\":\"2\",\"node_1\":\"1\"}");
            edit.setResourceConfig("{\"y_1\":\"1\",\"m_1\":\"2\",\"w_1\":\"1\"}");
            edit.setModelserviceinstanceConfig("{\"ms_1\":\"1\"}");
            edit.setStorageType("{\"CEPH\":\"1\"}");
            assertEquals(0, globalConfigController.editOptionSettings(edit, request).getCode());
            // Stored as weeks, then months, then years, whatever the input order; the nodes are
            // ordered by their number.
            assertEquals("{\"w_1\":\"1\",\"m_1\":\"2\",\"y_1\":\"1\"}",
                    systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domain).getConfigValue());
            assertEquals("{\"node_1\":\"1\",\"node_2\":\"2\"}",
                    systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + domain).getConfigValue());

            // A month count of 12 is refused with code 3.
            edit.setResourceConfig("{\"m_1\":\"12\"}");
            ResultResponse res = globalConfigController.editOptionSettings(edit, request);
            assertEquals(3, res.getCode());
            assertEquals("The number of months cannot exceed 12.", res.getMessage());
            // A week count of 4 is refused.
            edit.setResourceConfig("{\"w_1\":\"4\"}");
            res = globalConfigController.editOptionSettings(edit, request);
            assertEquals("The number of weeks cannot exceed 4.", res.getMessage());
            // The week count is still 4, yet the message concerns nodes, so the node counts are
            // checked before the periods.
            edit.setNodes("{\"node_1\":\"x\"}");
            res = globalConfigController.editOptionSettings(edit, request);
            assertEquals(3, res.getCode());
            assertEquals("Invalid node count setting.", res.getMessage());
            // After three refused edits the stored periods are still those of the accepted edit.
            assertEquals("{\"w_1\":\"1\",\"m_1\":\"2\",\"y_1\":\"1\"}",
                    systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domain).getConfigValue());
        } finally {
            for (SystemConfig original : originals) {
                SystemConfig c = systemConfigRepository.findByConfigName(original.getConfigName());
                c.setConfigValue(original.getConfigValue());
                systemConfigRepository.save(c);
            }
        }
    }

    @Test
    void hostPathAndCasSettingsAreStoredAndReadBack() {
        Map<String, String> originals = new HashMap<>();
        List<String> names = Arrays.asList("GLOBAL_CONFIG_HOST_PATH", "GLOBAL_CONFIG_MOUNT_PATH", "GLOBAL_CONFIG_ORG_IDS",
                "CAS_SERVER_URL_PREFIX", "CAS_SERVER_NAME");
        for (String name : names) {
            SystemConfig c = systemConfigRepository.findByConfigName(name);
            // A null value marks a setting absent before the test, which the finally block deletes
            // instead of restoring.
            originals.put(name, c == null ? null : c.getConfigValue());
        }
        try {
            EditHostPathConfigRequest hostPath = new EditHostPathConfigRequest();
            hostPath.setHostPath("/data/t3");
            hostPath.setMountPath("/mnt/t3");
            // Organisation id 0 is read back as a list printed as "[0]".
            hostPath.setSelectOrgIds(Collections.singletonList(0L));
            assertEquals(0, globalConfigController.editHostPathConfig(hostPath, request).getCode());
            GetHostPathConfigResponse got = globalConfigController.getHostPathConfig(request);
            assertEquals(0, got.getCode());
            assertEquals("/data/t3", got.getHostPath());
            assertEquals("/mnt/t3", got.getMountPath());
            assertEquals("[0]", got.getSelectOrgIds().toString());

            EditCasConfigRequest cas = new EditCasConfigRequest();
            cas.setCasServerUrlPrefix("http://127.0.0.1:8085/cas");
            cas.setCasServerName("http://127.0.0.1:8002");
            assertEquals(0, globalConfigController.editCasConfig(cas, request).getCode());
            assertEquals("http://127.0.0.1:8085/cas", globalConfigController.getCasConfig(request).getCasServerUrlPrefix());
        } finally {
            for (String name : names) {
                SystemConfig c = systemConfigRepository.findByConfigName(name);
                // A setting the edit created is deleted; one that existed gets its old value back.
                if (originals.get(name) == null) {
                    systemConfigRepository.delete(c);
                } else {
                    c.setConfigValue(originals.get(name));
                    systemConfigRepository.save(c);
                }
            }
        }
    }

    @Test
    void anAdminWhoOnlySeesTheGlobalSettingsCannotChangeTheCasServer() {
        MgrRole role = new MgrRole();
        role.setName("r" + UUID.randomUUID().toString().substring(0, 8));
        role.setLevel(0);
        // The role carries just the global-configuration menu, enough to read the settings but, as
        // the test checks, not to change the CAS server.
        role.setMgrMenu(Collections.singletonList(mgrMenuRepository.findByName("user:globalconfiguration")));
        role = mgrRoleRepository.save(role);
        MgrUser viewer = new MgrUser();
        viewer.setName("mu-" + UUID.randomUUID().toString().substring(0, 8));
        // The stored password is the MD5 of the plain text, and the login token below passes the
        // same MD5 string.
        viewer.setPwd(Md5.MD5("Admin-pwd-1"));
        viewer.setActive(1);
        viewer.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
        viewer.setRoles(Collections.singletonList(role));
        viewer = mgrUserRepository.save(viewer);
        try {
            subject.login(new UsernamePasswordToken(viewer.getName(), Md5.MD5("Admin-pwd-1")));
            GetCasConfigResponse current = globalConfigController.getCasConfig(request);
            EditCasConfigRequest cas = new EditCasConfigRequest();
            // The edit resends the current values, so even an unchanged edit is refused for this
            // role.
            cas.setCasServerUrlPrefix(current.getCasServerUrlPrefix());
            cas.setCasServerName(current.getCasServerName());
            assertThrows(AuthorizationException.class, () -> globalConfigController.editCasConfig(cas, request));
        } finally {
            // The user is deleted before the role it refers to.
            mgrUserRepository.delete(viewer);
            mgrRoleRepository.delete(role);
        }
    }

    @Test
    void registerGpuSettingFollowsTheGpuPrices() {
        Domain domain = domainRepository.findOne(domainId());
        String gpu = unique();
        // Adds a GPU price with type 1, price 0 and deleted 0 in the default domain, so the
        // register setting lists this GPU.
        Price price = new Price();
        price.setGuid(gpu);
        price.setChargeItem(gpu);
        price.setType(1);
        price.setPrice(0.0);
        price.setDeleted(0);
        price.setDomain(domain);
        price = priceRepository.save(price);
        // the shipped entry "gpu"
        RegisterConfig config = registerConfigRepository.findAll().stream().filter(c -> "gpu".equals(c.getName())).findFirst().get();
        String original = config.getValue();
        // The stored value names the new priced GPU and "t3-gone", which has no price.
        config.setValue("{\"" + gpu + "\":\"2\",\"t3-gone\":\"1\"}");
        config = registerConfigRepository.save(config);
        try {
            Long id = config.getId();
            ResultListRegisterConfigResponse<ListRegisterConfigResponse> list = globalConfigController.listRegisterConfig(request);
            assertEquals(0, list.getCode());
            ListRegisterConfigResponse gpuConfig = list.getList().stream().filter(c -> id.equals(c.getId())).findFirst().get();
            JSONObject value = JSONObject.fromObject(gpuConfig.getValue());
            // a priced GPU keeps its stored value, a GPU no longer priced is dropped
            assertEquals("2", value.getString(gpu));
            assertTrue(!value.containsKey("t3-gone"));

            EditRegisterConfigRequest edit = new EditRegisterConfigRequest();
            edit.setId(id);
            edit.setName("gpu");
            edit.setValue("{\"" + gpu + "\":\"3\"}");
            // editPrices stores the new value exactly as given for the register setting id.
            assertEquals(0, globalConfigController.editPrices(Collections.singletonList(edit), request).getCode());
            assertEquals("{\"" + gpu + "\":\"3\"}", registerConfigRepository.findOne(id).getValue());
        } finally {
            // Restores the register setting before deleting the price it mentions.
            config.setValue(original);
            registerConfigRepository.save(config);
            priceRepository.delete(price);
        }
    }

    /**
     * Copies only the name and value, which is all the restore needs, since it looks settings up
     * by name.
     */
    private static SystemConfig copy(SystemConfig c) {
        SystemConfig copy = new SystemConfig();
        copy.setConfigName(c.getConfigName());
        copy.setConfigValue(c.getConfigValue());
        return copy;
    }

    @Test
    void systemSettingIsCreatedListedEditedEncryptedAndDeleted() throws Exception {
        // A random name prefixed "T3_" that no shipped setting uses.
        String name = "T3_" + UUID.randomUUID().toString().replace("-", "");
        CreateSystemConfigRequest create = new CreateSystemConfigRequest();
        create.setConfigName(name);
        create.setConfigValue("v1");
        create.setRemark("r1");
        assertEquals(0, systemConfigController.createSystemConfig(create, request).getCode());

        ResultListResponse<ListSystemConfigsResponse> list = systemConfigController.listSystemConfig(name, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1L, list.getTotal());
        Long id = list.getList().get(0).getId();
        assertEquals("v1", list.getList().get(0).getConfigValue());

        EditSystemConfigRequest edit = new EditSystemConfigRequest();
        edit.setId(id);
        edit.setConfigName(name);
        edit.setConfigValue("secret");
        // With encrypt true the stored row is marked 1, holds the value encrypted by SecurityUtil,
        // and the detail reports "Yes".
        edit.setEncrypt(true);
        assertEquals(0, systemConfigController.editSystemConfig(edit, request).getCode());
        SystemConfig stored = systemConfigRepository.findByConfigName(name);
        assertEquals(1, stored.getEncrypt());
        assertEquals("secret", SecurityUtil.decrypt(stored.getConfigValue()));
        BaseResultListResponse<GetSystemConfigsResponse> got = systemConfigController.getSystemConfig(id, request);
        assertEquals("Yes", got.getList().get(0).getEncrypt());

        assertEquals(0, systemConfigController.delSystemConfig(id, request).getCode());
        assertNull(systemConfigRepository.findByConfigName(name));
    }

    @Test
    void systemSettingRulesAnswerTheirMessages() throws Exception {
        String name = "T3_" + UUID.randomUUID().toString().replace("-", "");
        CreateSystemConfigRequest create = new CreateSystemConfigRequest();
        create.setConfigName(name);
        // Without a value the creation is refused with code 3.
        ResultResponse res = systemConfigController.createSystemConfig(create, request);
        assertEquals(3, res.getCode());
        assertEquals("The setting value cannot be empty.", res.getMessage());

        create.setConfigValue("v");
        assertEquals(0, systemConfigController.createSystemConfig(create, request).getCode());
        // Creating the same name a second time is refused.
        res = systemConfigController.createSystemConfig(create, request);
        assertEquals(3, res.getCode());
        assertEquals("A setting with this name already exists.", res.getMessage());

        // Id -1 matches no setting.
        res = systemConfigController.getSystemConfig(-1L, request);
        assertEquals(3, res.getCode());
        assertEquals("The system setting does not exist.", res.getMessage());
        // renaming another setting to a name in use is refused
        EditSystemConfigRequest edit = new EditSystemConfigRequest();
        // Uses the domain's shipped RESOURCE_AUDIT_ setting; because the rename is refused, that
        // row keeps its name and value.
        edit.setId(systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId()).getId());
        edit.setConfigName(name);
        edit.setConfigValue("false");
        res = systemConfigController.editSystemConfig(edit, request);
        assertEquals(3, res.getCode());
        assertEquals("A setting with this name already exists.", res.getMessage());
        // Removes the setting this test created; it is not in a finally block, so a failed
        // assertion leaves it behind.
        systemConfigRepository.delete(systemConfigRepository.findByConfigName(name));
    }
}
