/*
 * Checks the page settings that getPortalConfig returns, and the licence check of isValid. Each
 * test makes the PortalConfig or SystemConfig rows it needs and creates a parent section only when
 * none exists. A finally block removes or restores those rows, so shared data is left as it was
 * found. The slideshow test expects stored paths to come back with the object store address in
 * front and hidden entries left out. The second test expects a video without a logo and an example
 * named after its section. The third steps the stored licence from empty to non-empty.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.PortalModel;
import com.lannetra.server.model.request.VerifyLicenseRequest;
import com.lannetra.server.model.response.PortalConfigResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The portal's public page settings and the licence check behind them. */
class PortalTest extends PortalTestBase {

    @Autowired
    private PortalController controller;
    @Autowired
    private PortalConfigRepository portalConfigRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Test
    void servesTheSlideshowWithTheObjectStoreInFrontOfStoredPaths() {
        // The slideshow section is reused if present; created records whether this test made it,
        // so only then is it deleted.
        PortalConfig slideshow = portalConfigRepository.findByPortalKey("slideshow");
        boolean created = slideshow == null;
        if (created) {
            slideshow = new PortalConfig();
            slideshow.setPortalKey("slideshow");
            slideshow.setName("slideshow");
            slideshow.setStatus(0);
            slideshow = portalConfigRepository.save(slideshow);
        }
        // A random name lets this slide be picked out of whatever the list already holds.
        String name = "slide-" + UUID.randomUUID();
        PortalConfig slide = new PortalConfig();
        slide.setParentId(slideshow.getId());
        slide.setName(name);
        // The logo is a JSON array holding one path; the response must return it with the object
        // store address in front.
        slide.setLogoUrl("[\"/ai-pic/" + name + ".png\"]");
        slide.setRemark("first slide");
        slide.setStatus(0);
        slide.setOrders(1);
        slide = portalConfigRepository.save(slide);
        PortalConfig hidden = new PortalConfig();
        hidden.setParentId(slideshow.getId());
        hidden.setName(name + "-hidden");
        hidden.setLogoUrl("[]");
        // Status 1 is set only on this entry, which must not appear among the slideshows.
        hidden.setStatus(1);
        hidden = portalConfigRepository.save(hidden);
        try {
            PortalConfigResponse res = controller.getPortalConfig(request, response);
            assertEquals(1, res.getCode());
            // The main board id in the response must equal what SerialUtils.getKey() gives.
            assertEquals(SerialUtils.getKey(), res.getMainBoardID());
            PortalModel shown = res.getSlideshows().stream().filter(s -> name.equals(s.getName())).findFirst().get();
            assertEquals("[\"http://127.0.0.1:9000/ai-pic/" + name + ".png\"]", shown.getUrl());
            assertEquals("first slide", shown.getRemark());
            assertFalse(res.getSlideshows().stream().anyMatch(s -> (name + "-hidden").equals(s.getName())));
        } finally {
            // Children are deleted first, then the section, and the section only if this test made
            // it.
            portalConfigRepository.delete(slide);
            portalConfigRepository.delete(hidden);
            if (created) {
                portalConfigRepository.delete(slideshow);
            }
        }
    }

    /** The section of the given key; one made here is added to the given list. */
    private PortalConfig section(String key, List<PortalConfig> made) {
        PortalConfig section = portalConfigRepository.findByPortalKey(key);
        // A section found here is not added to the list, so cleanup never removes sections that
        // existed before the test.
        if (section == null) {
            section = new PortalConfig();
            section.setPortalKey(key);
            section.setName(key + "-section");
            section.setStatus(0);
            made.add(section = portalConfigRepository.save(section));
        }
        return section;
    }

    private PortalConfig entry(PortalConfig section, String name, String url, List<PortalConfig> made) {
        PortalConfig entry = new PortalConfig();
        entry.setParentId(section.getId());
        entry.setName(name);
        entry.setUrl(url);
        entry.setStatus(0);
        entry.setOrders(1);
        // Entries go to the front of the list, so the cleanup loop deletes them before any section
        // made here.
        made.add(0, entry = portalConfigRepository.save(entry));
        return entry;
    }

    @Test
    void servesAVideoWithoutALogoAndNamesExamplesAfterTheirOwnSection() {
        List<PortalConfig> made = new ArrayList<>();
        String name = "entry-" + UUID.randomUUID();
        try {
            // The presentation entry has an .mp4 path in url and no logo, and it must still appear
            // among the videos.
            entry(section("presentation", made), name, "[\"/ai-pic/" + name + ".mp4\"]", made);
            PortalConfig cases = section("case", made);
            entry(cases, name, "https://example.org/case", made);
            PortalConfigResponse res = controller.getPortalConfig(request, response);
            assertEquals(1, res.getCode());
            assertTrue(res.getVideos().stream().anyMatch(v -> name.equals(v.getName())));
            // The example's parent name must be the name of the case section it was saved under.
            assertEquals(cases.getName(), res.getExamples().stream()
                    .filter(e -> name.equals(e.getName())).findFirst().get().getParentName());
        } finally {
            made.forEach(portalConfigRepository::delete);
        }
    }

    @Test
    void noLicenceIsAcceptedAndAStoredOneIsReportedInvalid() {
        // The old value is kept, and created marks a missing row, so finally can either restore
        // that value or delete the row.
        SystemConfig stored = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        boolean created = stored == null;
        String old = created ? null : stored.getConfigValue();
        if (created) {
            stored = new SystemConfig();
            stored.setConfigName("SYSTEM_LICENSE");
            stored.setEncrypt(0);
        }
        stored.setConfigValue("");
        stored = systemConfigRepository.save(stored);
        try {
            // With an empty licence value, getPortalConfig reports sysType "-2".
            assertEquals("-2", controller.getPortalConfig(request, response).getSysType());

            VerifyLicenseRequest verify = new VerifyLicenseRequest();
            verify.setLicense("licence-" + UUID.randomUUID());
            // A random licence is refused and not stored: the row is still empty afterwards.
            assertFalse(controller.isValid(verify, request).isaBoolean());
            assertEquals("", systemConfigRepository.findByConfigName("SYSTEM_LICENSE").getConfigValue());
            verify.setLicense("");
            assertFalse(controller.isValid(verify, request).isaBoolean());

            // The license was just set to empty, so the stored value is "stored-" plus a UUID;
            // such a value makes sysType "-1".
            stored.setConfigValue(verify.getLicense() + "stored-" + UUID.randomUUID());
            stored = systemConfigRepository.save(stored);
            assertEquals("-1", controller.getPortalConfig(request, response).getSysType());
        } finally {
            if (created) {
                systemConfigRepository.delete(stored);
            } else {
                stored.setConfigValue(old);
                systemConfigRepository.save(stored);
            }
        }
    }
}
