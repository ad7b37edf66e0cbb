/*
 * Serves the REST endpoints for SSH key pairs, scoped by the user, department and enterprise ids
 * that ShiroUtils reads from the current session. Creation saves a TKeyPair row and generates a
 * 2048-bit RSA pair with JSch. It stores the trimmed public key, fingerprint and Base64
 * passphrase, and streams the private key back as a .pem attachment. Listing filters by department
 * and enterprise, and the caller's DepUsers type decides whether other users' pairs are visible.
 * Deletion and detail go through canAccess, which admits the owner or a type 1 or 2 member of the
 * pair's own department and enterprise. Deletion only flags rows as deleted, and it is refused for
 * pairs still linked to undeleted resources or storage.
 */
package com.lannetra.server.controller;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.TKeyPairRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.KeyPairCreateRequest;
import com.lannetra.server.model.request.SearchSortRequest;
import com.lannetra.server.model.response.KeyPairModel;
import com.lannetra.server.model.response.KeyPairMountModel;
import com.lannetra.server.model.response.KeyPairResourceModel;
import com.lannetra.server.model.response.KeyPairResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.openapi.ApiException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import static com.lannetra.server.Constants.Constants.SC_MSG;

/**
 * 密钥管理
 */
@Api(tags = "密钥管理")
@RestController
@RequiredArgsConstructor
public class KeyPairController {

    private static final Logger logger = LoggerFactory.getLogger(KeyPairController.class);
    /**
     * Turns message keys such as msg.keypair.name.exist into the text placed in a response's
     * message field.
     */
    final MessageUtil messageUtil;
    final UserRepository userRepository;
    final DomainRepository domainRepository;
    final TKeyPairRepository keyPairRepository;
    final ResourceRepository resourceRepository;
    final StorageRepository storageRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    /**
     * Lombok's RequiredArgsConstructor injects every final field above through the generated
     * constructor.
     */
    final DepUsersRepository depUsersRepository;

    /**
     * Checks run in order (session, name uniqueness, name format) before anything is saved. The
     * row is saved before key generation, so a later passphrase rejection must delete it again. On
     * success the private key goes out twice: as the response body fields and as a streamed file
     * download.
     */
    @ApiOperation(value = "新建密钥对", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/keypair/create", method = RequestMethod.POST)
    public KeyPairResponse create(@RequestBody @Valid KeyPairCreateRequest dto, HttpServletResponse response) throws Exception {
        KeyPairResponse res = new KeyPairResponse();
        Long userId = ShiroUtils.getUserId();
        // With no authenticated user, the endpoint returns an SC_MSG response instead of throwing;
        // list and mountList do the same.
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        //部门
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        //企业
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        //校验名称是否唯一
        Integer count = keyPairRepository.countByNameAndDeletedAndUser(dto.getName(),0,user);
        // Only the same user's undeleted pairs (deleted = 0) count, so two users may share a name,
        // and a deleted name can be reused. Uniqueness is checked before format, so a taken name
        // reports "exists" even if malformed. For the format, "k" and "1key" fail, while
        // "web-01:prod" passes, because the first letter must be followed by 1 to 127 allowed
        // characters.
        if(null != count && count > 0){
            //提示 该名称已存在
            res.setMessage(messageUtil.getMessage("msg.keypair.name.exist"));
            res.setCode(SC_MSG);
            return res;
        }
        //校验名称格式 字母|数字|下划线|.|-|: ，以字母开头，长度2-128字符
        if(!dto.getName().matches("^[a-zA-Z][a-zA-Z0-9_.\\-:]{1,127}$")){
            //提示 名称格式不符合
            res.setMessage(messageUtil.getMessage("msg.keypair.name.error"));
            res.setCode(SC_MSG);
            return res;
        }

        //保存
        TKeyPair tKeyPair = new TKeyPair();
        // deleted = 0 marks the pair as live; every query in this class filters on that value.
        tKeyPair.setDeleted(0);
        tKeyPair.setUser(user);
        tKeyPair.setDepartment(dep);
        tKeyPair.setName(dto.getName());
        tKeyPair.setDomain(domain);
        keyPairRepository.save(tKeyPair);

        //生成密钥对
        try{
            Map<String, String> keys = new HashMap<>();

            int type = KeyPair.RSA;
            JSch jsch = new JSch();
            KeyPair kpair = KeyPair.genKeyPair(jsch, type, 2048);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // A null or empty passphrase writes the private key unencrypted, and no passphrase is
            // stored.
            if(null != dto.getPassphrase() && !dto.getPassphrase().isEmpty()){
                // Passphrases of 1 to 4 characters are rejected. The row saved just above is
                // deleted here, so the name stays free for the next attempt.
                if(dto.getPassphrase().length() < 5){
                    //提示 密码至少5位
                    res.setMessage(messageUtil.getMessage("msg.keypair.passphrase.error"));
                    res.setCode(SC_MSG);
                    keyPairRepository.delete(tKeyPair);
                    return res;
                }
                kpair.writePrivateKey(baos,dto.getPassphrase().getBytes());
                // The passphrase column holds the Base64 of the passphrase's UTF-8 bytes.
                tKeyPair.setPassphrase(EncodeUtil.encodeBase64(dto.getPassphrase().getBytes(StandardCharsets.UTF_8)));
            }else{
                kpair.writePrivateKey(baos);
            }
            String privateKeyString = baos.toString();
            // A fresh stream keeps the public key text separate from the private key already read
            // out of the previous one.
            baos = new ByteArrayOutputStream();
            // The key name is written as the trailing comment of the OpenSSH public key line.
            kpair.writePublicKey(baos, dto.getName());
            String publicKeyString = baos.toString();
            tKeyPair.setFingerPrint(kpair.getFingerPrint());
            // The public key text reads "ssh-rsa <base64> <name>" plus a newline. For the name
            // "ab", the trim below removes 2 characters for the name and 2 for the space and
            // newline, keeping "ssh-rsa <base64>".
            kpair.dispose();
            //去掉公钥末尾的注释（空格 + 名称 + 换行）
            tKeyPair.setPublicKey(publicKeyString.substring(0, publicKeyString.length()-dto.getName().length()-2));

            keys.put("publicKey", publicKeyString);
            keys.put("privateKey", privateKeyString);

            // The fingerprint and the full private key text also travel in the returned
            // KeyPairResponse.
            res.setKeyPairFingerPrint(kpair.getFingerPrint());
            res.setPrivateKeyBody(privateKeyString);

            if (null != baos) {
                baos.close();
            }
            // For the name "web" the download is private_key_web.pem. URL-encoding keeps non-ASCII
            // characters usable inside the Content-disposition header.
            String fileName = "private_key_"+ dto.getName()+".pem";
            OutputStream out = null;
            try {
                //防止中文乱码
                fileName = URLEncoder.encode(fileName, "UTF-8");
                response.setCharacterEncoding("UTF-8");
                // The octet-stream type plus the attachment disposition make a browser save the
                // body as a file rather than display it.
                response.setContentType("application/octet-stream");
                response.setHeader("Content-disposition", "attachment;filename="+ fileName);
                out = response.getOutputStream();
                out.write(privateKeyString.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            }  catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            }finally {
                // The stream was already closed in the try block; this second flush and close only
                // matters when writing failed part way.
                if (null != out) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }

        }catch(Exception e){
            // Any failure in generation or download setup is logged by message only, and whatever
            // res holds at that point is returned.
            logger.error(e.getMessage());
        }
        return res;
    }

    /**
     * 密钥对列表
     */
    @ApiOperation(value = "密钥对列表", notes = "v3.6新增")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/keypair/list", method = RequestMethod.POST)
    public ListResultResponse<KeyPairModel> list(@RequestBody @Valid SearchSortRequest dto) throws Exception {
        ListResultResponse res = new ListResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(SC_MSG);
            return res;
        }
        // The user entity is compared by value in the criteria below, and it is also used to find
        // the caller's department membership.
        User user = userRepository.findOne(userId);

        //企业
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        //部门
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // du is the caller's membership row in the session department; its type decides below
        // whether other users' pairs are visible.
        DepUsers du = depUsersRepository.findByUserAndDepartment(user, dep);

        // All conditions are combined with AND: undeleted, in the session department and
        // enterprise, plus the optional name and user filters.
        Specification<TKeyPair> spec = new Specification<TKeyPair>() {
            @Override
            public Predicate toPredicate(Root<TKeyPair> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList();//存储查询条件（注意导包）
                predicates.add(cb.equal(root.get("deleted"),0)); //root中存储着类的属性，通过属性的名称get（字段），得到这个字段对应的路径，equal表示匹配
                predicates.add(cb.equal(root.get("department"),dep));
                predicates.add(cb.equal(root.get("domain"),domain));
                // The name filter matches anywhere in the name; for example, "web" finds
                // "my-web-key".
                if (dto.getName()!=null) {
                    //名称条件不为空时，通过cb，创建like模糊匹配的路径
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));//注意关键字like需要前后加百分号
                }
                //普通用户只取自己的，其他用户取部门
                if(du.getType() != 1 && du.getType() != 2){
                    // Members whose type is neither 1 nor 2 see only their own pairs; types 1 and
                    // 2 see every pair in the department.
                    predicates.add(cb.equal(root.get("user"),user));
                }
                // An explicit userId narrows the result further. For a member limited to their own
                // pairs, asking for another user's id returns nothing, since both conditions must
                // hold.
                if(dto.getUserId() != null){
                    predicates.add(cb.equal(root.get("user").get("id"),dto.getUserId()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));   //将条件集合转换为数组
            }
        };
        Pageable pageable = null;
        if(dto.getTimeSort() != null){
            // Pages are 1-based in the request and 0-based in PageRequest, so page 1 with size 10
            // reads rows 0 to 9. A timeSort of 0 sorts newest createdAt first; any other non-null
            // value sorts oldest first.
            pageable = PageRequest.of(dto.getPage()-1,dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        }else{
            // Without timeSort, the list is ordered by descending id, newest rows first.
            pageable = PageRequest.of(dto.getPage()-1,dto.getSize(), Sort.Direction.DESC, "id");
        }
        Page<TKeyPair> page = keyPairRepository.findAll(spec,pageable);
        if(null != page){
            List<TKeyPair> keyPairList = page.getContent();
            // The page count and element total cover the whole filtered result, not just this
            // page.
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());
            List<KeyPairModel> models = new ArrayList<>(keyPairList.size());
            for(TKeyPair keyPair : keyPairList){
                KeyPairModel model = new KeyPairModel();
                model.setId(keyPair.getId());
                model.setName(keyPair.getName());
                model.setKeyPairFingerPrint(keyPair.getFingerPrint());
                model.setCreatedAt(keyPair.getCreatedAt());
                model.setUsername(keyPair.getUser().getUsername());
                model.setFullName(keyPair.getUser().getName());

                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * 删除密钥对
     */
    @ApiOperation(value = "删除密钥对", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/keypair/delete", method = RequestMethod.DELETE)
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        // Ids that match no row are simply absent from the list and produce no error.
        List<TKeyPair> tKeyPairList = keyPairRepository.findByIdIn(dto.getIds());
        StringBuilder names = new StringBuilder();
        if(null != tKeyPairList && tKeyPairList.size() > 0){
            for(TKeyPair tKeyPair : tKeyPairList){
                // Pairs the caller may not access are skipped silently: they are neither deleted
                // nor named in the error.
                if(!canAccess(tKeyPair)){
                    continue;
                }
                Integer resourceCount = resourceRepository.countByTKeyPairAndDeleted(tKeyPair,0);
                Integer storageCount = storageRepository.countByTKeyPairAndDeleted(tKeyPair,0);
                // A pair still referenced by any undeleted resource or storage entry is kept, and
                // its name is collected for the error message.
                if(resourceCount + storageCount > 0){
                    //提示 存在关联资源
                    names.append("," + tKeyPair.getName());
                }else{
                    // This is a soft delete. The entity is managed inside the transaction, so the
                    // flag change is written at flush without an explicit save.
                    tKeyPair.setDeleted(1);
                }
            }
        }

        if(names.length() > 0){
            // Each name was appended with a leading comma, so substring(1) turns ",a,b" into
            // "a,b". Pairs in the same batch that had no links were already flagged before this
            // throw.
            throw new MessageCodeException(null,null, "msg.keypair.can.not.delete.batch", new String[]{String.valueOf(names).substring(1)});
        }
        return res;
    }

    /**
     * 密钥对挂载列表
     */
    @ApiOperation(value = "密钥对挂载列表", notes = "v3.6新增")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/keypair/mount", method = RequestMethod.GET)
    public ListResultResponse<KeyPairMountModel> mountList() {
        ListResultResponse res = new ListResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        // Only the caller's own undeleted pairs are offered, newest id first, whatever the
        // caller's department role.
        List<TKeyPair> keyPairList = keyPairRepository.findByDeletedAndUserOrderByIdDesc(0,user);

        // BeanMapper copies the matching properties of each TKeyPair into a KeyPairMountModel.
        List<KeyPairMountModel> list = BeanMapper.mapList(keyPairList, TKeyPair.class, KeyPairMountModel.class);
        res.setList(list);
        return res;
    }

    /**
     * 密钥对详情
     */
    @ApiOperation(value = "密钥对详情", notes = "v3.6新增")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/keypair/{id}", method = RequestMethod.GET)
    public  ListResultResponse<KeyPairResourceModel> keyPairResources(@ApiParam("密钥对id") @PathVariable("id") Long id,HttpServletRequest request){
        ListResultResponse res = new ListResultResponse();
        List<KeyPairResourceModel> list = new ArrayList<>();
        // A missing id and a denied one give the same result, an empty list, because canAccess
        // returns false for a null pair.
        TKeyPair tKeyPair = keyPairRepository.findOne(id);
        if(!canAccess(tKeyPair)){
            res.setList(list);
            return res;
        }
        List<Resource> resourceList = resourceRepository.findByTKeyPairAndDeleted(tKeyPair,0);
        if(null != resourceList){
            for(Resource resource : resourceList){
                KeyPairResourceModel model = new KeyPairResourceModel();
                // Type 0 marks a resource entry, and type 1 below marks a storage entry; both
                // share KeyPairResourceModel.
                model.setType(0);
                model.setId(resource.getId());
                model.setName(resource.getName());
                model.setImage(resource.getImage());
                // A resource status of -6 is reported as -9; every other status passes through
                // unchanged.
                model.setStatus(resource.getStatus() == -6 ? -9 : resource.getStatus());
                model.setCreatedAt(resource.getCreatedAt());
                model.setUsername(resource.getUser().getUsername());
                // When the owner has no full name, the username is shown in its place.
                model.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());
                model.setDomainId(resource.getDomain().getId());
                model.setKeyPairStatus(resource.getKeyPairStatus());
                model.setGuid(resource.getGuid());
                list.add(model);
            }
        }
        List<Storage> storageList = storageRepository.findByTKeyPairAndDeleted(tKeyPair,0);
        if(null != storageList){
            for(Storage storage : storageList){
                KeyPairResourceModel model = new KeyPairResourceModel();
                model.setType(1);
                model.setId(storage.getId());
                model.setName(storage.getName());
                model.setStatus(storage.getStatus());
                model.setCreatedAt(storage.getCreatedAt());
                model.setUsername(storage.getUser().getUsername());
                model.setFullName(storage.getUser().getName() == null ? storage.getUser().getUsername() : storage.getUser().getName());
                model.setDomainId(storage.getDomain().getId());
                model.setKeyPairStatus(storage.getKeyPairStatus());
                model.setGuid(storage.getGuid());
                list.add(model);
            }
        }
        res.setList(list);
        return res;
    }

    /**
     * 当前用户是否可访问该密钥对（本人，或同部门同企业的部门管理员）
     */
    private boolean canAccess(TKeyPair tKeyPair) {
        Long userId = ShiroUtils.getUserId();
        if (userId == null || tKeyPair == null || tKeyPair.getUser() == null) {
            return false;
        }
        // The owner always has access, whatever department or enterprise the session currently
        // holds.
        if (userId.equals(tKeyPair.getUser().getId())) {
            return true;
        }
        Long depId = ShiroUtils.getDepartmentId();
        Long domainId = ShiroUtils.getDomain();
        // For anyone else, the pair's department and enterprise ids must both equal the session's.
        // A pair lacking either one is refused.
        if (tKeyPair.getDepartment() == null || tKeyPair.getDomain() == null
                || !tKeyPair.getDepartment().getId().equals(depId) || !tKeyPair.getDomain().getId().equals(domainId)) {
            return false;
        }
        DepUsers du = depUsersRepository.findByUserAndDepartment(userRepository.findOne(userId), orgConfigDepartmentRepository.findOne(depId));
        // Only a membership row of type 1 or 2 in the session department grants access; a missing
        // row or a null type denies it.
        return du != null && du.getType() != null && (du.getType() == 1 || du.getType() == 2);
    }
}
