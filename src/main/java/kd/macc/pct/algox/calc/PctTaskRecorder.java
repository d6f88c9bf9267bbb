/*
 * Records the progress of a cost calculation task run: a header with overall progress, status and
 * elapsed time, plus one entry row per step. loadOrCreateTaskRecord must run first, because it
 * sets the shared taskRecord that every other method reads, and several methods dereference it
 * without a check. Two write paths coexist: typed header and entry beans saved through
 * BusinessDataWriter or SaveServiceHelper, and a fresh DynamicObject reload of the
 * "sca_taskrecord" form that is edited and saved whole. When a report header is set,
 * updateAndSaveCalcReport copies the run's totals and rows into it.
 */
package kd.macc.pct.algox.calc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pct.algox.CalcReportResultEnum;
import kd.macc.pct.algox.utils.PctAlgoxEmptyOrZeroUtils;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;

import org.apache.commons.lang3.StringUtils;

public class PctTaskRecorder {

	protected static final Log logger = LogFactory.getLog(PctTaskRecorder.class);

	/**
	 * Both entity types are resolved on first use and cached for the life of this recorder.
	 */
	private IDataEntityType recordHeadType;

	private IDataEntityType recordEntryType;

	/**
	 * Set only by loadOrCreateTaskRecord; its entryRows map is the in-memory view that the typed
	 * update methods look rows up in.
	 */
	private PctTaskRecordHeader taskRecord;
	
	private PctCalcReportHeader calcReport;

	public IDataEntityType getRecordHeadType() {
		if (recordHeadType == null)
			recordHeadType = OrmUtils.getDataEntityType(PctTaskRecordHeader.class);
		return recordHeadType;
	}

	public IDataEntityType getRecordEntryType() {
		if (recordEntryType == null)
			recordEntryType = OrmUtils.getDataEntityType(PctTaskRecordEntryRow.class);
		return recordEntryType;
	}

	public PctTaskRecordHeader getTaskRecord() {
		return taskRecord;
	}

	public PctCalcReportHeader getCalcReport() {
		return calcReport;
	}

	public void setCalcReport(PctCalcReportHeader calcReport) {
		this.calcReport = calcReport;
	}

	/**
	 * A null or zero id gets a new global id and a fresh record. A nonzero id is loaded, and if
	 * nothing is found a record is created under that same id. For example, id 0 leads to a
	 * generated id, which is written back to the input args.
	 */
	public PctTaskRecordHeader loadOrCreateTaskRecord(PctCostCalcContext context) {
		Long id = context.getInputArgs().getTaskRecordId();
		if ((id == null) || (Long.compare(0l, id) == 0)) {
			id = DBServiceHelper.genGlobalLongId();
		} else {
			this.taskRecord = loadTaskRecord(id);
			if (this.taskRecord != null) {
				return this.taskRecord;
			}
		}
		this.taskRecord = createAndSaveTaskRecord(context, id);
		// Writing the id back means a later call with the same context loads this record instead
		// of creating another.
		context.getInputArgs().setTaskRecordId(id);
		return this.taskRecord;
	}

	/**
	 * Adds mProgess to the stored progress. A step of 100 or more forces 100; otherwise a sum
	 * reaching 100 is held at 99 so that only an explicit full step marks completion. For example,
	 * 95 + 10 = 105 stores 99, and 40 + 100 stores 100.
	 */
	public void upateTaskRecord(int mProgess, String status) {
		if (this.taskRecord == null){
			return;
		}

		int totalProgress = this.taskRecord.getProgress() + mProgess;

		logger.info(String.format("更新进度： %s + %s = %s", this.taskRecord.getProgress(), mProgess, totalProgress));
		// 进度超过100修改为99
		if (mProgess >= 100)
			this.taskRecord.setProgress(100);
		else if (totalProgress >= 100)
			this.taskRecord.setProgress(99);
		else
			this.taskRecord.setProgress(totalProgress);

		// Elapsed time is stored in seconds from the header start time, while entry rows use
		// milliseconds.
		this.taskRecord.setTime(PctAlgoxTimeUtils.getSecond(this.taskRecord.getStartTime(), new Date()));
		if (status != null) {
			this.taskRecord.setStatus(status);
			this.taskRecord.setDirtyFlag("Status");
		} else {
			// With no new status, the Status flag is cleared so that this update does not rewrite
			// the status column.
			this.taskRecord.setDirtyFlagFalse("Status");
		}
		this.taskRecord.setDirtyFlag("Progress");
		this.taskRecord.setDirtyFlag("Time");
		BusinessDataWriter.update(getRecordHeadType(), new Object[] { this.taskRecord });
	}

	public void saveHeader() {
		if (this.taskRecord != null) {
			BusinessDataWriter.update(getRecordHeadType(), new Object[] { this.taskRecord });
		}
	}

	/**
	 * Copies progress, time and status into the report, then rebuilds its entry rows from scratch,
	 * one per task entry row in map order. The entry rows are saved before the report header is
	 * updated.
	 */
	public void updateAndSaveCalcReport() {
		if (this.taskRecord == null)
			return;
		if (this.calcReport == null)
			return;
		this.calcReport.setProgress(taskRecord.getProgress());
		this.calcReport.setUsetime(taskRecord.getTime());
		this.calcReport.setType(taskRecord.getStatus());
		this.calcReport.getEntryRows().clear();
		for(Map.Entry<Long, PctTaskRecordEntryRow> entry:this.taskRecord.getEntryRows().entrySet()) {
			PctTaskRecordEntryRow entryRow  = entry.getValue();
			PctCalcReportEntryRow rptEntryRow = this.calcReport.addNewEntryRow();
			rptEntryRow.setEntryId(entryRow.getEntryId());
			rptEntryRow.setItem(entryRow.getSubName());
			rptEntryRow.setResult(entryRow.getSubStatus());
			// Concatenation turns the millisecond count into text, so 1500 becomes "1500".
			rptEntryRow.setCnsmtime(entryRow.getSubTime()+"");
			rptEntryRow.setCheckdesc(entryRow.getDetail());
		}		
		BusinessDataWriter.save(PctCalcReportEntryRow.getDataEntityType(), this.calcReport.getEntryRows().toArray());
		BusinessDataWriter.update(PctCalcReportHeader.getDataEntityType(), new Object[] { this.calcReport });
	}
	
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
		upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
	}

	/**
	 * Reloads the stored record, so it sees rows written by other recorders, and edits only
	 * entries matching both the config id and seq. Status "2" sets a start time only if none
	 * exists. Statuses "4", "7" and "8" store the milliseconds since that start time, with
	 * negatives clamped to 0. Detail is cut to its first 250 characters. The in-memory entryRows
	 * are not touched.
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(this.getTaskRecord().getId() , "sca_taskrecord");
		if(record != null) {
			
			
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		
		for(DynamicObject entry : entrys) {
			
		// Seq is matched as well because saveTaskRecordEntryRtEntryId can add several rows for the
		// same config id.
		if(taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0 && entry.getInt("seq") == seq) {
		
		entry.set("substatus", status);
		if ("2".equals(status) && entry.getDate("substarttime") == null) {
			entry.set("substarttime", new Date());
		}
		if ("4".equals(status) || "7".equals(status) || "8".equals(status)) {
			long time = PctAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
			entry.set("subtime", time > 0 ? time : 0);
		}

		if (!StringUtils.isEmpty(detail)) {
			detail = StringUtils.substring(detail, 0, 250);
			entry.set("detail", detail);
		}
	}
}
		// Saves the whole reloaded record once, after all matching entries are edited.
		SaveServiceHelper.update(record);
		}
	}

	
	/**
	 * Same matching as the four-argument overload, but here only "4" and "7" record elapsed time.
	 * It also appends subParam to the existing subparam_tag text, blanks subparam and sets the
	 * next entity. It is synchronized so that concurrent callers on this recorder do not
	 * interleave their load-edit-save cycles.
	 */
	public synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail,
			String subParam,String subNextEntity) {
				DynamicObject record = BusinessDataServiceHelper.loadSingle(this.getTaskRecord().getId() , "sca_taskrecord");
				if(record != null) {
					
					
				DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
				
				for(DynamicObject entry : entrys) {
					
				if(taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0 && entry.getInt("seq") == seq) {
					Long entryId =entry.getLong("id");
					// The in-memory row is updated only when entryRows is keyed by this entry id,
					// which happens for rows that saveTaskRecordEntryRtEntryId stored under their
					// entry id.
					if(this.getTaskRecord().getEntryRows().containsKey(entryId)) {
                       PctTaskRecordEntryRow row=this.getTaskRecord().getEntryRows().get(entryId);
                       row.setSubStatus(status);
					}
				entry.set("substatus", status);
				if ("2".equals(status) && entry.getDate("substarttime") == null) {
					entry.set("substarttime", new Date());
				}
				if ("4".equals(status) || "7".equals(status)) {
					long time = PctAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
					entry.set("subtime", time > 0 ? time : 0);
				}

				if (!StringUtils.isEmpty(detail)) {
					detail = StringUtils.substring(detail, 0, 250);
					entry.set("detail", detail);
				}
				
				
				String infoMsg = entry.getString("subparam_tag");
				entry.set("subparam", "");	
				infoMsg += subParam;
				entry.set("subparam_tag",infoMsg);
				entry.set("subnextentity",subNextEntity);
			}
		}
		SaveServiceHelper.update(record);
		}
			
	}

	/**
	 * Works on the in-memory row keyed by config id and writes it through the typed entry type.
	 * Unlike the reload path, status "2" always resets the start time. Statuses "4" and "7" add
	 * the new elapsed milliseconds to the stored total, so repeated runs accumulate; for example,
	 * 3000 + 2000 gives 5000.
	 */
	public void upateTaskRecordDetail(Long taskConfigDetailId, String status) {

		if (this.taskRecord == null || taskConfigDetailId == null)
			return;

		PctTaskRecordEntryRow recordEntryRow = this.taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null)
			return;

		recordEntryRow.setSubStatus(status);
		recordEntryRow.setDirtyFlag("SubStatus");
		
		if ("2".equals(status)) {
			recordEntryRow.setSubStartIime(TimeServiceHelper.now());
			recordEntryRow.setDirtyFlag("SubStartIime");
		}
		if ("4".equals(status) || "7".equals(status)) {
			long oldTime = recordEntryRow.getSubTime();
			java.lang.Long subTime = PctAlgoxTimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(),
					TimeServiceHelper.now());
			recordEntryRow.setSubTime(subTime + oldTime);
			recordEntryRow.setDirtyFlag("SubTime");
		}

		// 更新数据库
		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
	}

	public int saveTaskRecordEntry(String item, Long taskDetailId, String status) {
		return saveTaskRecordEntry(item, taskDetailId, status, null);
	}
	
	public int saveTaskRecordEntry(String item, Long taskDetailId, String status,String bigtext) {
		return saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext).t1;
	}
	
	/**
	 * Returns (0, 0) when no record is loaded. The new seq is the count of stored entries plus
	 * one, so three stored rows give seq 4. Large text goes to SubParam_Tag with SubParam left
	 * empty.
	 */
	public Tuple2<Integer,Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status,String bigtext) {

		if (this.taskRecord == null) {
			return new Tuple2<Integer,Long>(0,0L);
		}

		DynamicObject record = BusinessDataServiceHelper.loadSingle(this.getTaskRecord().getId() , "sca_taskrecord");
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		
		int seq = entrys.size() + 1;
		long itemId=DBServiceHelper.genGlobalLongId();
		if (record != null) {
			PctTaskRecordEntryRow recordRow = new PctTaskRecordEntryRow();
			recordRow.setEntryId(itemId);
			recordRow.setId(this.getTaskRecord().getId());
			recordRow.setSeq(seq);
			recordRow.setDetailConfig(taskDetailId);
			recordRow.setSubName(item);
			recordRow.setSubStatus(status);
			recordRow.setSubStartIime(new Date());
			if(StringUtils.isNotEmpty(bigtext)) {
				recordRow.setSubParam("");
				recordRow.setSubParam_Tag(bigtext);
			}
			// 同一配置项已登记时按分录ID登记
			if(!this.getTaskRecord().getEntryRows().containsKey(recordRow.getDetailConfig()))
				this.getTaskRecord().getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			else
				this.getTaskRecord().getEntryRows().put(recordRow.getEntryId(), recordRow);
			SaveServiceHelper.save(getRecordEntryType(), new Object[] { recordRow });
		}
		return new Tuple2<Integer,Long>(seq, itemId);
	}
	
	/**
	 * Only rows keyed by the given config id in the in-memory map are found; an unknown id returns
	 * silently.
	 */
	public void upateTaskRecordDetailPara(Long taskConfigDetailId,String detail,String nextPagePara) {
		if (this.taskRecord == null || taskConfigDetailId == null)
			return;

		PctTaskRecordEntryRow recordEntryRow = this.taskRecord.getEntryRows().get(taskConfigDetailId);
		if (recordEntryRow == null)
			return;

		recordEntryRow.setDetail(detail);
		recordEntryRow.setSubParam(nextPagePara);

		recordEntryRow.setDirtyFlag("Detail");
		recordEntryRow.setDirtyFlag("SubParam");
		// 更新数据库
		BusinessDataWriter.update(getRecordEntryType(), new Object[] { recordEntryRow });
	}

	

	/**
	 * The new header starts with status "2", progress 0 and time 0, and gets one entry row per
	 * task config entry, with seq 1 to n and status "1". The header is saved before its entry
	 * rows, and the entry save is skipped when the config has no entries.
	 */
	private PctTaskRecordHeader createAndSaveTaskRecord(PctCostCalcContext context, Long taskRecordId) {
		// 生成计算记录头
		DynamicObject taskConfig = context.getTaskConfig();
		PctTaskRecordHeader recordHeader = new PctTaskRecordHeader();
		Date startTime = TimeServiceHelper.now();

		recordHeader.setId(taskRecordId);
		recordHeader.setTaskName(taskConfig.getString("name"));
		recordHeader.setStartTime(startTime);
		recordHeader.setTime(0l);
		recordHeader.setStatus("2");
		recordHeader.setProgress(0);
		recordHeader.setExecutor(RequestContext.get().getCurrUserId());
		recordHeader.setNextPage(taskConfig.getString("nextentity"));
		recordHeader.setTaskConfig(context.getTaskConfigId());
		// 生成计算记录子项

		DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
		int seq = 1;
		for (DynamicObject entry : taskConfigEntrys) {
			PctTaskRecordEntryRow recordRow = new PctTaskRecordEntryRow();
			recordRow.setEntryId(DBServiceHelper.genGlobalLongId());
			recordRow.setId(taskRecordId);
			recordRow.setSeq(seq);
			recordRow.setDetailConfig((Long) entry.getPkValue());
			recordRow.setSubName(entry.getString("subname"));
			recordRow.setSubNextEntity(entry.getString("subnextentity"));
			recordRow.setSubStatus("1");
			// Only the first step starts with the header's start time; later steps get theirs when
			// set to status "2".
			if (seq == 1)
				recordRow.setSubStartIime(startTime);
			recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			seq++;
		}

		// 保存到数据库

		SaveServiceHelper.save(getRecordHeadType(), new Object[] { recordHeader });
		if (!recordHeader.getEntryRows().isEmpty())
			SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
		return recordHeader;

	}

	/**
	 * Loads the header by id and then reads every entry row with fid equal to that id. Rows are
	 * keyed by detail config, so when two rows share a config the one read later replaces the
	 * earlier one in the map.
	 */
	private PctTaskRecordHeader loadTaskRecord(Long taskRecordId) {
		Object[] recordObjs = BusinessDataServiceHelper.load(new Object[] { taskRecordId }, getRecordHeadType());
		if (recordObjs == null || recordObjs.length == 0)
			return null;
		PctTaskRecordHeader recordHead = (PctTaskRecordHeader) recordObjs[0];
		IDataManager dataManager = DataManagerUtils.getDataManager(getRecordEntryType());
		dataManager.setSelectHeadOnly(true);
		List<SqlParameter> sqlParams = new ArrayList<>(1);
		sqlParams.add(new SqlParameter("fid", java.sql.Types.BIGINT, taskRecordId));
		ReadWhere where = new ReadWhere("fid = ?", sqlParams);
		Object[] entryObjs = dataManager.read(where);
		for (Object entryObj : entryObjs) {
			PctTaskRecordEntryRow entryRow = (PctTaskRecordEntryRow) entryObj;
			recordHead.getEntryRows().put(entryRow.getDetailConfig(), entryRow);
		}
		return recordHead;
	}
	
  /**
   * Finalizes the check report loaded through the cache. Any no-pass count sets the fail type;
   * otherwise any reminder count sets type "5"; otherwise success is set. Progress is set to 100,
   * and an empty report id returns without doing anything.
   */
  public void upateTaskRecordHander(Long checkResultId,PctCostCalcContext context) {
	    if(PctAlgoxEmptyOrZeroUtils.isEmpty(checkResultId)) {
	    	return;
	    }
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(checkResultId,"pct_calcreport");
		int noPassCount = context.getCheckNoPassCount() != null ? context.getCheckNoPassCount().intValue() : 0;
		int remaindCount = context.getCheckRemaindCount() != null ? context.getCheckRemaindCount().intValue() : 0;
		if (noPassCount > 0) {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
		}else if (remaindCount > 0) {
			checkResult.set("type", "5");
		}else {
			checkResult.set("type", CalcReportResultEnum.CALCREPORT_SUC.getValue());
		}
		long time = this.taskRecord.getTime();
		// A stored time of 0 or less is written as 1, so the report never shows zero elapsed time.
		if(time <= 0) {
			time = 1;
		}
		checkResult.set("usetime",time);
		checkResult.set("progress",100);
		SaveServiceHelper.save(new DynamicObject[] { checkResult });
	}
}
