package com.alleria.self_development.service.impl;

import com.definesys.mpaas.query.db.PageQueryResult;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.EngineReviewListRequest;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.EngineReviewListPojo;
import com.alleria.self_development.domain.pojo.ParamApprovalRecordPojo;
import com.alleria.self_development.domain.pojo.TodoTaskPojo;
import com.alleria.self_development.exception.CommonException;
import com.alleria.self_development.service.EngineReviewListService;
import com.alleria.self_development.service.XdapDeptUsersService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EngineReviewListServiceImpl implements EngineReviewListService {

    /**
     * Query builder source for both the paged listing and the withdrawal lookups and updates.
     */
    @Resource
    private BusinessDatabase bd;

    /**
     * Resolves user IDs stored on approval rows into usernames for display.
     */
    @Resource
    private XdapDeptUsersService xdapDeptUsersService;

    @Override
    public PageResultDTO<EngineReviewListPojo> selectEngineReviewListByUserId(EngineReviewListRequest engineReviewListRequest) {

        // Page and size go straight to doPageQuery, with no defaults or bounds applied here.
        Integer page = engineReviewListRequest.getPage();
        Integer size = engineReviewListRequest.getSize();

        // The like and eq filters are chained together, and creation_date descending puts the
        // newest flows first.
        PageQueryResult<EngineReviewListPojo> engineReviewListPojoPageQueryResult =
                bd.getBusinessDatabase()
                .like("model_name",engineReviewListRequest.getModelName())
                .like("process_topic",engineReviewListRequest.getProcessTopic())
                .eq("status_description",engineReviewListRequest.getStatusDescription())
                .eq("applicant",engineReviewListRequest.getApplicant())
                .eq("yc_or_oth",engineReviewListRequest.getYcOrOth())
                .orderBy("creation_date","desc")
                .doPageQuery(page, size, EngineReviewListPojo.class);

        List<EngineReviewListPojo> engineReviewListPojos = engineReviewListPojoPageQueryResult.getResult();
        ArrayList<EngineReviewListPojo> resultList = new ArrayList<>();
        for (EngineReviewListPojo engineReviewListPojo : engineReviewListPojos) {
            // Names are written onto a copy, so the queried row keeps its raw IDs; copyProperties
            // makes a shallow property copy.
            EngineReviewListPojo copiedPojo = new EngineReviewListPojo();
            BeanUtils.copyProperties(engineReviewListPojo,copiedPojo);
            if(StringUtils.isNotEmpty(engineReviewListPojo.getApproverPersons())){
                ArrayList<String> usernames = new ArrayList<>();
                // IDs are split on commas without trimming, and unresolved IDs are dropped. For
                // example, "3,7" where only user 3 exists becomes just that user's username.
                for (String id : engineReviewListPojo.getApproverPersons().split(",")){
                    XdapUsers xdapUsersPojo = xdapDeptUsersService.selectUserByID(id);
                    if(ObjectUtils.isNotEmpty(xdapUsersPojo)){
                        usernames.add(xdapUsersPojo.getUsername());
                    }
                }
                copiedPojo.setApproverPersons(String.join(",",usernames));
            }
            // If the applicant ID resolves to no user, the copy keeps the raw ID that
            // copyProperties brought over.
            if(StringUtils.isNotEmpty(engineReviewListPojo.getApplicant())){
                String applicantId= engineReviewListPojo.getApplicant();
                XdapUsers xdapUsersPojo = xdapDeptUsersService.selectUserByID(applicantId);
                if(ObjectUtils.isNotEmpty(xdapUsersPojo)){
                    copiedPojo.setApplicant(xdapUsersPojo.getUsername());
                }
            }
            resultList.add(copiedPojo);
        }
        PageResultDTO<EngineReviewListPojo> pageResultDTO=new PageResultDTO<>();
        pageResultDTO.setList(resultList);
        // The total comes from the query count, not from resultList, which holds only the current
        // page.
        pageResultDTO.setTotalCount(engineReviewListPojoPageQueryResult.getCount());

        return pageResultDTO;
    }

    @Override
    public String returnApproval(String approvalId) {

        // 验证前端是否传入审批流ID
        if (StringUtils.isEmpty(approvalId)){
            throw new CommonException("未传入审批流ID");
        }
        // 验证是否同意，不同意就可以返回
        boolean canWithdraw=true;
        // Confirms the flow exists before checking records, so an unknown ID fails instead of
        // being withdrawn.
        List<EngineReviewListPojo> engineReviewListPojos = bd.getBusinessDatabase().eq("id", approvalId).doQuery(EngineReviewListPojo.class);
        if(ObjectUtils.isEmpty(engineReviewListPojos)){
            throw new CommonException("审批流未找到");
        }
        // Withdrawal is blocked as soon as any record's operator equals PASS. A null operator does
        // not match, because equals is called on the literal.
        List<ParamApprovalRecordPojo> paramApprovalRecordPojos = bd.getBusinessDatabase().eq("approval_id", approvalId).doQuery(ParamApprovalRecordPojo.class);
        if(paramApprovalRecordPojos.stream().anyMatch(x->"PASS".equals(x.getOperator()))){
            canWithdraw=false;
        }
        if(canWithdraw){
            // 修改审批流，状态改为已撤回
            bd.getBusinessDatabase()
                    .update("status_code", ParamValueVersionEnum.WITHDRAWN.getCode())
                    .update("status_description",ParamValueVersionEnum.WITHDRAWN.getDesc())
                    .update("approver_persons", "")
                    .update("last_update_date", new Date())
                    .eq("id", approvalId)
                    .doUpdate(EngineReviewListPojo.class);
            // 删除待办事项
            bd.getBusinessDatabase()
                    .update("is_delete", 1)
                    .update("last_update_date", new Date())
                    .eq("document_no", approvalId)
                    .doUpdate(TodoTaskPojo.class);
            return "撤回成功";
        }else {
            // A blocked withdrawal returns a message instead of throwing, so callers must check
            // the returned text.
            return "已经进入审批无法撤回";
        }
    }




}
