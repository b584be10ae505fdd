/*
 * Exposes endpoints under /custom/YcTaskResult. Three of them return pending, completed and
 * initiated task results in a YcTaskResult envelope, and three look up a single work order by flow
 * id and wrap it in the platform Response. The envelope handlers catch any exception from the
 * service and turn it into a result whose code is RESULT_ERROR, so callers get a body instead of
 * an exception. The flow-id lookups let exceptions propagate.
 */
package com.alleria.self_development.controller;

import com.definesys.mpaas.common.http.Response;
import com.alleria.self_development.common.YcTaskResult;
import com.alleria.self_development.controller.request.YcGetTodoTaskRequest;
import com.alleria.self_development.service.YcTaskResultService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/custom/YcTaskResult")
public class YcTaskResultController {

    @Resource
    YcTaskResultService ycTaskResultService;

    /**
     * Code value written into the envelope when the service call throws.
     */
    public static final String RESULT_ERROR="error";

    @PostMapping(value = "/returnTodoTask")
    public YcTaskResult returnTodoTask(@RequestBody YcGetTodoTaskRequest ycGetTodoTaskRequest){
        // Created before the call so the catch block has an object to mark. If the service throws,
        // the assignment never happens, and this empty result is the one returned.
        YcTaskResult result=new YcTaskResult();

        try {
            result=ycTaskResultService.returnTodoTask(ycGetTodoTaskRequest);
        } catch (Exception e) {
            // Only the code is set here; the exception message is not copied into the result.
            result.setCode(RESULT_ERROR);
            return result;
        }
        return result;
    }


    @PostMapping(value = "/returnCompleted")
    public YcTaskResult returnCompleted(@RequestBody YcGetTodoTaskRequest ycGetTodoTaskRequest){
        YcTaskResult result=new YcTaskResult();

        try {
            result=ycTaskResultService.returnCompleted(ycGetTodoTaskRequest);
        } catch (Exception e) {
            result.setCode(RESULT_ERROR);
            // The exception text becomes the message, so the caller can see why the call failed.
            result.setMsg(e.getMessage());
            return result;
        }

        return result;
    }


    @PostMapping(value = "/returnInitiator")
    public YcTaskResult returnInitiator(@RequestBody YcGetTodoTaskRequest ycGetTodoTaskRequest){
        YcTaskResult result=new YcTaskResult();

        try {
            result=ycTaskResultService.returnInitiator(ycGetTodoTaskRequest);
        } catch (Exception e) {
            result.setCode(RESULT_ERROR);
            result.setMsg(e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 流程id，查待办工单内容
     */
    @GetMapping("/getTodoById")
    public Response getTodoById(@RequestParam String flowId){
        // The flow id selects the pending work order; whatever the service returns becomes the
        // response data.
        return Response.ok().data(ycTaskResultService.getTodoById(flowId));
    }

    /**
     * 流程id，查我的发起工单
     */
    @GetMapping("/getInitiatorById")
    public Response getInitiatorById(@RequestParam String flowId){
        return Response.ok().data(ycTaskResultService.getInitiatorById(flowId));
    }

    /**
     * 流程id，查我的已办工单
     */
    @GetMapping("/getCompletedById")
    public Response getCompletedById(@RequestParam String flowId){
        return Response.ok().data(ycTaskResultService.getCompletedById(flowId));
    }

}
