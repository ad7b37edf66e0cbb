/*
 * Drives the price and price-package controllers directly with the inherited request, then checks
 * their answers against the rows in PriceRepository and PricePackageRepository. Each test makes
 * its own GPU type through newGpuType and names from unique(), so runs on a shared database do not
 * meet each other's rows. The first test takes a GPU price and one package through editing,
 * listing, status toggling and soft deletion. The second checks that a package's slice of -1 is
 * stored as given. The third checks the code and message of each validation rule. After a create,
 * nextRequest() is called before the reads that follow.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Price;
import com.lannetra.server.model.request.CreateGpuTypeRequest;
import com.lannetra.server.model.request.CreatePricePackageRequest;
import com.lannetra.server.model.request.EditPricePackageRequest;
import com.lannetra.server.model.request.EditPricesRequest;
import com.lannetra.server.model.request.ModPricePackageRequest;
import com.lannetra.server.model.request.PricesRequest;
import com.lannetra.server.model.response.ListGpuPriceResponse;
import com.lannetra.server.model.response.ListPricePackageResponse;
import com.lannetra.server.model.response.ListPricesResponse;
import com.lannetra.server.model.response.ResultListPackResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Prices and price packages of the management server. */
class PriceTest extends ManagementTestBase {

    @Autowired
    private PriceController priceController;
    @Autowired
    private PricePackageController pricePackageController;
    @Autowired
    private PriceRepository priceRepository;
    @Autowired
    private PricePackageRepository pricePackageRepository;

    /**
     * "t3" plus the first 8 hex digits of a dashless random UUID gives a 10-character name, for
     * example "t3" + "1a2b3c4d"; the third test shows a package name of these 10 characters is
     * accepted and the same name plus "x" (11 characters) is refused as too long.
     */
    private static String unique() {
        return "t3" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /**
     * Creates the GPU type through the controller and asserts code 0, then reads back the live row
     * by domain, charge item equal to the name and deleted 0, so the caller gets the row the
     * controller wrote; this relies on the name being unique in the domain.
     */
    private Price newGpuType(String name) throws Exception {
        CreateGpuTypeRequest gpuType = new CreateGpuTypeRequest();
        gpuType.setName(name);
        // A failed creation stops the test here rather than at the lookup, where the row would be
        // missing.
        assertEquals(0, pricePackageController.newGpuType(gpuType, request).getCode());
        return priceRepository.findByDomainAndChargeItemAndDeleted(domain(), name, 0);
    }

    /**
     * Reloads the domain by the base class's domainId() on each call instead of holding one
     * instance.
     */
    private Domain domain() {
        return domainRepository.findOne(domainId());
    }

    /**
     * A valid baseline request: one card of the given GPU type with slice 1, 2 CPU cores, 4 GB,
     * 0.5 per minute, 100 a month and 1000 a year; the rule tests change one field from this
     * baseline so that only one rule fails.
     */
    private CreatePricePackageRequest packageRequest(String name, Long gpuId) {
        CreatePricePackageRequest create = new CreatePricePackageRequest();
        create.setName(name);
        create.setGpuId(gpuId);
        create.setGpuNum(1.0);
        create.setSlice(1);
        create.setCpu(2.0);
        create.setMemory(4.0);
        create.setPrice(0.5);
        create.setMonthPrice(100.0);
        create.setYearPrice(1000.0);
        create.setMonthDiscount(10);
        create.setYearDiscount(8);
        create.setAutoCheck(1);
        create.setSync_resource(0);
        return create;
    }

    /**
     * One GPU type from creation to deletion, with a package built on it in between.
     */
    @Test
    void gpuTypeIsPricedPackagedListedEditedSwitchedAndDeleted() throws Exception {
        String gpu = unique();
        Price price = newGpuType(gpu);
        assertEquals(1, price.getType());

        // the GPU price is listed in the GPU group and its money is edited
        PricesRequest edit = new PricesRequest();
        edit.setId(price.getId());
        edit.setName(gpu);
        edit.setMoney(2.5);
        EditPricesRequest prices = new EditPricesRequest();
        prices.setPriceList(new ArrayList<>(Collections.singletonList(edit)));
        ResultResponse res = priceController.editPrices(prices, request);
        assertEquals(0, res.getCode(), res.getMessage());
        // The new money is checked on the row itself, and then again through the GPU group of the
        // price listing.
        assertEquals(2.5, priceRepository.findOne(price.getId()).getPrice());
        ListPricesResponse listed = gpuGroup(price.getId());
        assertEquals(2.5, listed.getMoney());
        // Isdel is true while no package uses the price; it is checked again below once a package
        // refers to the price.
        assertTrue(listed.getIsdel());
        ListGpuPriceResponse gpuPrice = pricePackageController.listGpuPrice(request).getList().stream()
                .filter(p -> price.getId().equals(p.getId())).findFirst().get();
        // A freshly made GPU type is listed by listGpuPrice with shareSlice 4.
        assertEquals(Integer.valueOf(4), gpuPrice.getShareSlice());

        // a package on that GPU
        String name = unique();
        assertEquals(0, pricePackageController.newPricePackage(packageRequest(name, price.getId()), request).getCode());
        nextRequest();
        // The name is the only filter; the five nulls leave the other filters unset, and the last
        // arguments ask for page 1 of size 10, so total 1 means exactly this package matched.
        ResultListPackResponse<ListPricePackageResponse> packs = pricePackageController.listPricePackage(name, null, null,
                null, null, null, 1, 10, request);
        assertEquals(0, packs.getCode());
        assertEquals(1L, packs.getTotal());
        ListPricePackageResponse pack = packs.getList().get(0);
        // Built from the baseline: gpuNum 1.0 prints as "*1 cards", cpu 2.0 as "2 cores" and
        // memory 4.0 as "4GB", so whole numbers show no decimals.
        assertEquals("GPU:" + gpu + "*1 cards,CPU:2 cores,Memory:4GB", pack.getConfig());
        assertEquals("Heterogeneous", pack.getTypeValue());
        assertEquals("Online", pack.getStatusValue());
        // The price 0.5 is shown with four decimals as "0.5000 per minute".
        assertEquals("0.5000 per minute", pack.getPrice());
        // a GPU price used by a package can no longer be deleted
        assertFalse(gpuGroup(price.getId()).getIsdel());

        EditPricePackageRequest editPack = new EditPricePackageRequest();
        editPack.setId(pack.getId());
        editPack.setAutoCheck(0);
        editPack.setSync_resource(0);
        // Only id, autoCheck and sync_resource are sent; getPricePackage then shows autoCheck
        // turned from the baseline 1 to 0.
        assertEquals(0, pricePackageController.editPricePackage(editPack, request).getCode());
        assertEquals(0, pricePackageController.getPricePackage(pack.getId(), request).getList().get(0).getAutoCheck());

        ModPricePackageRequest mod = new ModPricePackageRequest();
        mod.setId(pack.getId());
        // The request carries only the id, so the route toggles the status: the first call takes
        // it from 1 to 0, and the second call with the same request takes it back to 1.
        assertEquals(0, pricePackageController.modstatePricePackage(mod, request).getCode());
        assertEquals(0, pricePackageRepository.findOne(pack.getId()).getStatus());
        assertEquals(0, pricePackageController.modstatePricePackage(mod, request).getCode());
        assertEquals(1, pricePackageRepository.findOne(pack.getId()).getStatus());

        // Deletion is soft: the row stays with deleted 1 and drops out of the listing. The package
        // goes before the GPU type, since a price in use is shown above as not deletable.
        assertEquals(0, pricePackageController.delPricePackage(pack.getId(), request).getCode());
        assertEquals(1, pricePackageRepository.findOne(pack.getId()).getDeleted());
        assertEquals(0L, pricePackageController.listPricePackage(name, null, null, null, null, null, 1, 10, request).getTotal());
        assertEquals(0, pricePackageController.delGpuType(price.getId(), request).getCode());
        assertEquals(1, priceRepository.findOne(price.getId()).getDeleted());
    }

    /**
     * A package of type 2 with slice -1 must be stored with slice -1, read from the row rather
     * than from the listing.
     */
    @Test
    void aJobPackageOnMigKeepsItsSlice() throws Exception {
        Price price = newGpuType(unique());
        String name = unique();
        try {
            CreatePricePackageRequest mig = packageRequest(name, price.getId());
            mig.setType(2);
            mig.setSlice(-1);
            assertEquals(0, pricePackageController.newPricePackage(mig, request).getCode());
            nextRequest();
            ListPricePackageResponse pack = pricePackageController.listPricePackage(name, null, null, null, null,
                    null, 1, 10, request).getList().get(0);
            assertEquals(-1, pricePackageRepository.findOne(pack.getId()).getSlice());
            pricePackageController.delPricePackage(pack.getId(), request);
        } finally {
            pricePackageController.delGpuType(price.getId(), request);
        }
    }

    /**
     * Each rule is hit once from the baseline request, and both code and message are checked.
     */
    @Test
    void priceAndPackageRulesAnswerTheirMessages() throws Exception {
        String gpu = unique();
        Price price = newGpuType(gpu);
        try {
            CreateGpuTypeRequest again = new CreateGpuTypeRequest();
            again.setName(gpu);
            ResultResponse res = pricePackageController.newGpuType(again, request);
            // Repeating a GPU type name in the same domain answers code 3.
            assertEquals(3, res.getCode());
            assertEquals("This GPU type already exists.", res.getMessage());

            // an amount out of range keeps the old price and names the charge item
            PricesRequest edit = new PricesRequest();
            edit.setId(price.getId());
            edit.setName(gpu);
            // 1000001.0 is outside the accepted range: editPrices still answers code 0, names the
            // item in its message and leaves the new type's price at 0.0.
            edit.setMoney(1000001.0);
            EditPricesRequest prices = new EditPricesRequest();
            prices.setPriceList(new ArrayList<>(Collections.singletonList(edit)));
            res = priceController.editPrices(prices, request);
            assertEquals(0, res.getCode());
            assertEquals("[" + gpu + "] failed to update the price.", res.getMessage());
            assertEquals(0.0, priceRepository.findOne(price.getId()).getPrice());

            String name = unique();
            // name + "x" is 11 characters, one more than unique() gives.
            res = pricePackageController.newPricePackage(packageRequest(name + "x", price.getId()), request);
            assertEquals(3, res.getCode());
            assertEquals("The price package name is too long.", res.getMessage());
            // No GPU type has id -1.
            res = pricePackageController.newPricePackage(packageRequest(name, -1L), request);
            assertEquals(3, res.getCode());
            assertEquals("The GPU type does not exist.", res.getMessage());
            CreatePricePackageRequest negative = packageRequest(name, price.getId());
            negative.setCpu(-1.0);
            res = pricePackageController.newPricePackage(negative, request);
            // For a negative CPU count only the message is checked.
            assertEquals("Invalid number of CPU cores.", res.getMessage());
            assertEquals(0, pricePackageController.newPricePackage(packageRequest(name, price.getId()), request).getCode());
            nextRequest();
            // After the baseline package is made, the same name again is refused as a duplicate.
            res = pricePackageController.newPricePackage(packageRequest(name, price.getId()), request);
            assertEquals(3, res.getCode());
            assertEquals("A price package with this name already exists.", res.getMessage());

            // Id -1 matches no row, so the get, toggle and GPU-type delete routes each answer
            // their "does not exist" message.
            res = pricePackageController.getPricePackage(-1L, request);
            assertEquals(3, res.getCode());
            assertEquals("The price package does not exist.", res.getMessage());
            ModPricePackageRequest mod = new ModPricePackageRequest();
            mod.setId(-1L);
            assertEquals("The price package does not exist.", pricePackageController.modstatePricePackage(mod, request).getMessage());
            res = pricePackageController.delGpuType(-1L, request);
            assertEquals(3, res.getCode());
            assertEquals("The GPU type does not exist.", res.getMessage());
            // Removes every package listed under the name before the finally deletes the GPU type,
            // which a package still using it would block.
            for (ListPricePackageResponse pack : pricePackageController.listPricePackage(name, null, null, null, null,
                    null, 1, 10, request).getList()) {
                pricePackageController.delPricePackage(pack.getId(), request);
            }
        } finally {
            pricePackageController.delGpuType(price.getId(), request);
        }
    }

    /**
     * listPrice answers a list of groups as maps; this takes the group whose "key" is "GPU", casts
     * its "data" to ListPricesResponse items and returns the one with the id. The cast is
     * unchecked, and get() throws NoSuchElementException, failing the test, if the group or the
     * price is missing.
     */
    @SuppressWarnings("unchecked")
    private ListPricesResponse gpuGroup(Long id) {
        List<Map<String, Object>> groups = priceController.listPrice(request).getList();
        Map<String, Object> gpus = groups.stream().filter(g -> "GPU".equals(g.get("key"))).findFirst().get();
        return ((List<ListPricesResponse>) gpus.get("data")).stream().filter(p -> id.equals(p.getId())).findFirst().get();
    }
}
