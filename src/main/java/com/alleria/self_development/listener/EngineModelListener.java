/*
 * Reads engine-model rows from an Excel sheet and creates the models and their parameter-detail
 * records. invoke buffers every row, tagged with its sheet name and 1-based row number. After the
 * whole file is read, doAfterAllAnalysed rejects the import if the buffer is empty or any row's
 * product number and model name already exist in the database. saveData then builds one model per
 * row, plus one draft detail record per model per parameter of the latest parameter version, and
 * inserts each set in one batch. The buffer is never cleared, so each instance is read only once.
 */
package com.alleria.self_development.listener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.util.ListUtils;
import com.alleria.api.moudle.user.pojo.XdapUsers;
import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.controller.request.DataEntryEngineModelExcel;
import com.alleria.self_development.domain.enums.DistributeStatusEnum;
import com.alleria.self_development.domain.enums.ParamValueVersionEnum;
import com.alleria.self_development.domain.pojo.DataEntryEngineModelPojo;
import com.alleria.self_development.domain.pojo.EngineParamDetailPojo;
import com.alleria.self_development.domain.pojo.ParameterPojo;
import com.alleria.self_development.exception.ExcelImportException;
import com.alleria.self_development.service.EngineParamDetailService;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class  EngineModelListener implements ReadListener<DataEntryEngineModelExcel> {
	private final static Logger log = LoggerFactory.getLogger(EngineModelListener.class);
	/**
	 * 业务数据库
	 */
	private final BusinessDatabase businessDatabase;
	/**
	 * 机型参数详情服务
	 */
	private final EngineParamDetailService engineParamDetailService;
	/**
	 * 缓存数据列表的初始容量
	 */
	private static final int BATCH_COUNT = 1000;
	/**
	 * 生成机型的类型（本公司机型 还是 竞品）
	 */
	private final String ycOrOth;
	/**
	 * 版本号
	 */
	private final static Integer VERSION_NUMBER = 1;
	/**
	 * Its id is written as createdBy on every model and detail record built by this listener.
	 */
	private final XdapUsers usersPojo;


	/**
	 * 缓存的数据
	 */
	private final List<DataEntryEngineModelExcel> cachedDataList = ListUtils.newArrayListWithExpectedSize(BATCH_COUNT);


	public EngineModelListener(BusinessDatabase businessDatabase, EngineParamDetailService engineParamDetailService, String ycOrOth, XdapUsers usersPojo) {
		this.businessDatabase = businessDatabase;
		this.engineParamDetailService = engineParamDetailService;
		this.usersPojo = usersPojo;
		this.ycOrOth = ycOrOth;
	}

	@Override
	public void invoke(DataEntryEngineModelExcel modelExcel, AnalysisContext analysisContext) throws ExcelAnalysisException {
		// The sheet name and row number are stored on each row so validation errors can point to
		// the exact row.
		modelExcel.setSheetName(analysisContext.readSheetHolder().getSheetName());
		// The reader's row index starts at 0, and adding one gives the row number shown in a
		// spreadsheet application.
		modelExcel.setRowIndex(analysisContext.readRowHolder().getRowIndex() + 1);
		// All rows stay in memory until the end of the read. Nothing is written per row.
		cachedDataList.add(modelExcel);
	}


	/**
	 * 在数据库中插入参数前的严格核验
	 * 检查是否有重复的型号存在
	 *
	 * @param cachedDataList 读取到的数据
	 */
	private void dataStrictly(List<DataEntryEngineModelExcel> cachedDataList) {
		// An empty file aborts the import before anything is inserted.
		if(ObjectUtils.isEmpty(cachedDataList)) {
			log.error("机型数据为空");
			throw new ExcelImportException("Excel无数据");
		}
		for (DataEntryEngineModelExcel data : cachedDataList) {
			String sheetName = data.getSheetName();
			Integer rowIndex = data.getRowIndex();

			// Runs one query per buffered row, matching on both product number and model name.
			List<DataEntryEngineModelPojo> modelPojos =
				businessDatabase.getBusinessDatabase().eq("product_number", data.getProductNumber())
					.eq("model_name", data.getModelName())
					.doQuery(DataEntryEngineModelPojo.class);

			if (ObjectUtils.isNotEmpty(modelPojos)) {
				// The first match aborts the whole import. Since this check runs before saveData,
				// no models from this file have been inserted yet.
				throw new ExcelImportException(String.format("请检查该型号是否已经存在," + "%s页第%d行", sheetName, rowIndex));
			}
		}
	}

	@Override
	public void doAfterAllAnalysed(AnalysisContext analysisContext) {
		// Excel的表格数据存入数据库时，需要核实型号是否已存在
		dataStrictly(cachedDataList);

		// 实体参数数组不为空时，才要存入数据库参数信息
		if (!ObjectUtils.isEmpty(cachedDataList)) {
			// 存入数据库机型信息及参数详情
			saveData();
		}
		log.info("所有数据解析完成！");
	}

	/**
	 * 保存机型信息及其参数详情
	 */
	public void saveData() {
		ArrayList<DataEntryEngineModelPojo> modelPojos = new ArrayList<>();
		// 参数信息
		List<ParameterPojo> parameters = engineParamDetailService.selectAllByNewVersion();
		for (DataEntryEngineModelExcel modelExcel : cachedDataList) {
			DataEntryEngineModelPojo modelPojo = new DataEntryEngineModelPojo();
			// Fields are copied by matching property names, except "status", which is left unset.
			BeanUtils.copyProperties(modelExcel, modelPojo, "status");
			modelPojo.setDistributeStatus(DistributeStatusEnum.UNDISTRIBUTED.getCode());
			modelPojo.setYcOrOth(ycOrOth);
			modelPojo.setParameterNum(parameters.size());
			modelPojo.setMaintainedParameterNum(0);
			// 版本号，初始版本
			modelPojo.setVersionNumber(VERSION_NUMBER);
			modelPojo.setIsDelete(0);
			modelPojo.setCreatedBy(usersPojo.getId());
			modelPojo.setLastUpdatedBy("");
			modelPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
			modelPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));

			// The id is assigned here so the detail records can reference the model before either
			// batch is inserted.
			modelPojo.setId(UUID.randomUUID().toString());

			modelPojos.add(modelPojo);
			// The model is already in the list, but since it is the same object, these later
			// setters still take effect.
			if (Objects.equals(ycOrOth, "竞品")) {
				// 竞品专属
				modelPojo.setManufacturerName(modelExcel.getManufacturerName());
				modelPojo.setManufacturerAbbreviation(modelExcel.getManufacturerAbbreviation());
				try {
					DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
					// The text must match yyyy-MM-dd. An unparseable or null date is only logged,
					// productionDate stays unset, and the row is still imported.
					LocalDate localDate = LocalDate.parse(modelExcel.getProductionDate(), dateTimeFormatter);
					Date date = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
					modelPojo.setProductionDate(date);
				} catch (Exception e) {
					log.error("生产日期格式错误",e);
				}
			}
		}
		// 存入数据库机型信息
		businessDatabase.getBusinessDatabase().doBatchInsert(modelPojos);
		// 存入数据库机型参数详情
		saveDataParamDetail(modelPojos, parameters);
	}

	/**
	 * 存入数据库机型参数详情信息
	 *
	 * @param modelPojos 创建的机型信息
	 * @param parameters 参数信息
	 */
	private void saveDataParamDetail(ArrayList<DataEntryEngineModelPojo> modelPojos, List<ParameterPojo> parameters) {
		List<EngineParamDetailPojo> engineParamDetailPojos = new ArrayList<>();
		for (DataEntryEngineModelPojo modelPojo : modelPojos) {
			// This branch copies each parameter's own source. Only manual-entry parameters get 0
			// in both flags, and the others get 2. The other branch forces every parameter to
			// manual entry with both flags at 0.
			if(Objects.equals(modelPojo.getYcOrOth(),"玉柴")){
				for (ParameterPojo parameter : parameters) {
					EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
					engineParamDetailPojo.setEngineModelId(modelPojo.getId());
					engineParamDetailPojo.setParameterId(parameter.getId());
					engineParamDetailPojo.setSubsystemName(parameter.getSubsystemName());
					engineParamDetailPojo.setParameterType(parameter.getParameterType());
					engineParamDetailPojo.setPartsName(parameter.getPartsName());
					engineParamDetailPojo.setParameterName(parameter.getParameterName());
					// 数据来源
					engineParamDetailPojo.setParameterSource(parameter.getParameterSource());
					engineParamDetailPojo.setDepartment(parameter.getDepartment());
					// 参数版本
					engineParamDetailPojo.setMajorVersion(VERSION_NUMBER);
					// 草稿版本
					engineParamDetailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
					engineParamDetailPojo.setCreatedBy(usersPojo.getId());
					engineParamDetailPojo.setLastUpdatedBy("");
					engineParamDetailPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
					engineParamDetailPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));

					// 是否已经分发过负责人（仅手工录入参数需要分发）
					engineParamDetailPojo.setIsDistributedRes(Objects.equals(parameter.getParameterSource(), "数据平台手工录入") ? 0 : 2);
					// 是否已经录入过参数值
					engineParamDetailPojo.setIsDistributedFilled(Objects.equals(parameter.getParameterSource(), "数据平台手工录入") ? 0 : 2);
					engineParamDetailPojos.add(engineParamDetailPojo);
				}
			}
			else {
				for (ParameterPojo parameter : parameters) {
					EngineParamDetailPojo engineParamDetailPojo = new EngineParamDetailPojo();
					engineParamDetailPojo.setEngineModelId(modelPojo.getId());
					engineParamDetailPojo.setParameterId(parameter.getId());
					engineParamDetailPojo.setSubsystemName(parameter.getSubsystemName());
					engineParamDetailPojo.setParameterType(parameter.getParameterType());
					engineParamDetailPojo.setPartsName(parameter.getPartsName());
					engineParamDetailPojo.setParameterName(parameter.getParameterName());
					// 数据来源
					engineParamDetailPojo.setParameterSource("数据平台手工录入");
					engineParamDetailPojo.setDepartment(parameter.getDepartment());
					// 参数版本
					engineParamDetailPojo.setMajorVersion(VERSION_NUMBER);
					// 草稿版本
					engineParamDetailPojo.setVersionStatus(ParamValueVersionEnum.DRAFT.getCode());
					engineParamDetailPojo.setCreatedBy(usersPojo.getId());
					engineParamDetailPojo.setLastUpdatedBy("");
					engineParamDetailPojo.setLastUpdateDate(Timestamp.valueOf(LocalDateTime.now()));
					engineParamDetailPojo.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));

					// 是否已经分发过负责人
					engineParamDetailPojo.setIsDistributedRes(0);
					// 是否已经录入过参数值
					engineParamDetailPojo.setIsDistributedFilled(0);
					engineParamDetailPojos.add(engineParamDetailPojo);
				}
			}

		}
		// 存入数据库机型参数详情
		businessDatabase.getBusinessDatabase().doBatchInsert(engineParamDetailPojos);
	}
}
