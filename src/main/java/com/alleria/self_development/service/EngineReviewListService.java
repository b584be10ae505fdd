/*
 * Declares paged retrieval of the reviews a user takes part in, and withdrawal of an approved
 * review by id, which reports its outcome as a String.
 */
package com.alleria.self_development.service;

import com.alleria.self_development.controller.request.EngineReviewListRequest;
import com.alleria.self_development.domain.dto.PageResultDTO;
import com.alleria.self_development.domain.pojo.EngineReviewListPojo;

public interface EngineReviewListService {

    /**
     *
     * 查询自己参与的评审
     * @param engineReviewListRequest
     * @return
     */
    PageResultDTO<EngineReviewListPojo> selectEngineReviewListByUserId(EngineReviewListRequest engineReviewListRequest);

    /**
     * 撤回评审通过的评审
     * @param approvalId
     * @return
     */
    String returnApproval(String approvalId);
}
