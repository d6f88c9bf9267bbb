/*
 * Tracks one run of a cost-transfer task and persists its progress as a header record (overall
 * progress, status, elapsed time) plus one entry row per configured sub-step.
 * loadOrCreateTaskRecord must run first, because it fills taskRecord and many later methods either
 * return early or dereference it directly without it. The in-memory entry map on the header is
 * shared by two write paths. One path writes ORM objects directly through BusinessDataWriter; the
 * other reloads the "sca_taskrecord" object from cache, edits matching rows and saves the whole
 * object. When a report header is attached through setCalcReport, updateAndSaveCalcReport mirrors
 * header values and entry rows into it, and upateTaskRecordHander finalizes a "pct_costreport"
 * result from the context's check counts.
 */
package kd.macc.pct.algox.cost.record;

import java.sql.Types;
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
import kd.macc.pct.algox.cost.CostTransCalcContext;
import kd.macc.pct.algox.cost.report.CostTransCalcReportEntryRow;
import kd.macc.pct.algox.cost.report.CostTransCalcReportHeader;
import kd.macc.pct.algox.utils.PctAlgoxEmptyOrZeroUtils;
import kd.macc.pct.algox.utils.PctAlgoxTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 转成本任务记录器
 */
public class CostTransTaskRecorder {
	protected final static Log logger = LogFactory.getLog(CostTransTaskRecorder.class);

	/**
	 * Entity types are resolved lazily on first use by their getters and then reused, so code
	 * inside the class should call the getters rather than read these fields.
	 */
	private IDataEntityType recordHeadType;
	private IDataEntityType recordEntryType;
	
	//任务记录
	private CostTransTaskRecordHeader taskRecord;
	//计算报告记录
	private CostTransCalcReportHeader calcReport;
	
	/**
	 * Resolves the header entity type once from the annotated class; later calls return the cached
	 * value.
	 */
	public IDataEntityType getRecordHeadType(){
		if (recordHeadType == null) {
			recordHeadType = OrmUtils.getDataEntityType(CostTransTaskRecordHeader.class);
		}
		return recordHeadType;
	}
	
	public IDataEntityType getRecordEntryType() {
		if (recordEntryType == null) {
			recordEntryType = OrmUtils.getDataEntityType(CostTransTaskRecordEntryRow.class);
		}
		return recordEntryType;
	}
	
	public CostTransTaskRecordHeader getTaskRecord() {
		return taskRecord;
	}

	public CostTransCalcReportHeader getCalcReport() {
		return calcReport;
	}

	public void setCalcReport(CostTransCalcReportHeader calcReport) {
		this.calcReport = calcReport;
	}

	/**
	 * 加载或者新建任务记录
	 * 。获取输入参数上的记录Id，如果不为空，并且能够成功加载到任务记录，直接返回得到的任务记录
	 * 。如果获取的记录Id为空或者加载不到任务记录，则新建一个并返回
	 * @return CostTransTaskRecordHeader
	 */
	public CostTransTaskRecordHeader loadOrCreateTaskRecord(CostTransCalcContext context) {
		// A present, nonzero id that loads successfully is reused. A nonzero id that fails to load
		// is kept, and a new record is created under that same id. A null or zero id gets a fresh
		// global id.
		Long id = (context.getInputArgs().getTaskRecordId());
		if(id != null && 0 != Long.compare(0, id)) {
			taskRecord = loadTaskRecord(id);
			if(taskRecord != null) {
				return taskRecord;
			}
		}else {
			 id = DBServiceHelper.genGlobalLongId();
		}
		
		// The chosen id is written back to the input args so that later runs with the same context
		// reload this record instead of creating another one.
		taskRecord = createAndSaveTaskRecord(context, id);
		context.getInputArgs().setTaskRecordId(id);
		return taskRecord;
	}

	/**
	 * 更新任务主记录，并写入 
	 * @param mProgess 相比上次要增加的进度比例
	 * @param status 任务状态，传null 则不会更新
	 */
	public void upateTaskRecord(int mProgess, String status) {
		if(taskRecord == null) {
			return;
		}
		
		// The increment is relative to stored progress. For example, 95 plus 10 gives 105, which
		// is stored as 99. Only a single increment of 100 or more stores 100, so accumulated
		// increments alone cannot mark the task complete.
		int totalProgress = taskRecord.getProgress() + mProgess;
		logger.info(String.format("更新进度： %s + %s = %s",taskRecord.getProgress(), mProgess, totalProgress ));
		if(mProgess >= 100) {
			taskRecord.setProgress(100);
		}else if(totalProgress >= 100) {
			taskRecord.setProgress(99);	
		} else {
			taskRecord.setProgress(totalProgress);	
		}
		// Elapsed time is recomputed from the stored start time on every update, not accumulated.
		taskRecord.setTime(PctAlgoxTimeUtils.getSecond(taskRecord.getStartTime(), new Date()));
		
		if(status != null) {
			taskRecord.setStatus(status);
			taskRecord.setDirtyFlag("Status");
		} else {
			
			// With a null status, Status is flagged clean so the update leaves the stored status
			// as it was.
			taskRecord.setDirtyFlagFalse("Status");
		}
		
		taskRecord.setDirtyFlag("Progress");
		taskRecord.setDirtyFlag("Time");
		
		// Only the header is written here; entry rows are persisted by the detail methods.
		BusinessDataWriter.update(this.getRecordHeadType(), new Object[] {taskRecord});
	}
	
	public void  saveHeader() {
		if(this.taskRecord!=null) {
			BusinessDataWriter.update(this.getRecordHeadType(), new Object[] {taskRecord});
		}
	}
	
	/**
	 * 更新并保存计算报告，非计算报告执行任务 不要调用此方法，否队不会更新
	 */
	public void updateAndSaveCalcReport() {
		if(taskRecord == null) {
			return;
		}
		
		if(calcReport == null) {
			return;
		}
		
		// Copies progress, time and status from the task record, so the task record should be
		// updated before this is called.
		calcReport.setProgress(taskRecord.getProgress());
		calcReport.setUsetime(taskRecord.getTime());
		calcReport.setType(taskRecord.getStatus());
		
		// The report rows are rebuilt from scratch on each call from the in-memory entry map, so
		// their order follows that map's iteration order.
		calcReport.getEntryRows().clear();

		for(Map.Entry<Long, CostTransTaskRecordEntryRow> entry : taskRecord.getEntryRows().entrySet() ) {
			CostTransTaskRecordEntryRow entryRow = entry.getValue();
			CostTransCalcReportEntryRow rptEntryRow = calcReport.addNewEntryRow();
			rptEntryRow.setEntryId(entryRow.getEntryId());
			rptEntryRow.setItem(entryRow.getSubName());
			rptEntryRow.setResult(entryRow.getSubStatus());
			// Sub-step time is stored as text, for example 1500 becomes "1500".
			rptEntryRow.setCnsmtime(entryRow.getSubTime()+"");
			rptEntryRow.setCheckdesc(entryRow.getDetail());
		}
		
		// Entry rows are saved before the header is updated.
		BusinessDataWriter.save(CostTransCalcReportEntryRow.getDataEntityType(), calcReport.getEntryRows().toArray());;
		BusinessDataWriter.update(CostTransCalcReportHeader.getDataEntityType(), new Object[] {calcReport});
	}

	
	public void upateTaskRecordDetail( Long taskConfigDetailId, String status, int seq ) {
		upateTaskRecordDetail(taskConfigDetailId, status, seq , null);
	}
	/**
	 *  更新任务明细，写入库
	 * @param taskConfigDetailId
	 * @param status
	 * @param seq 子任务序号
	 * @param detail
	 */
	public void upateTaskRecordDetail( Long taskConfigDetailId, String status, int seq , String detail ) {
		 // Requires loadOrCreateTaskRecord to have run and taskConfigDetailId to be non-null. The
		 // persisted record is reloaded from cache and only rows matching both the config detail
		 // id and seq are changed, so repeated rows for one config detail are told apart by seq.
		 DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),"sca_taskrecord");
        
		if(record !=null ) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entrys)  {
				//taskconfigdetail.id=entry.detailconfig
				if ( taskConfigDetailId.compareTo( Long.valueOf( entry.getLong("detailconfig"))) ==0 &&
					entry.getInt("seq") == seq ) {
					
					entry.set("substatus", status );
					// 内存中的明细状态一并更新：计算后处理按内存中的明细汇总任务状态
					if (getTaskRecord().getEntryRows().get(taskConfigDetailId) != null) {
						// The in-memory copy is keyed by config detail id here, which matches the
						// key used when rows are created or loaded.
						getTaskRecord().getEntryRows().get(taskConfigDetailId).setSubStatus(status);
					}
					if("2".equals(status)) {
						// The start time is set only the first time status "2" arrives, so
						// repeated calls do not reset the timer.
						if(entry.getDate("substarttime")==null) {
							entry.set("substarttime", new Date());
						}
					}
					
					if("4".equals(status)|| "7".equals(status)|| "8".equals(status)) {
						// Elapsed milliseconds from substarttime to now, with negative results
						// stored as 0.
						long time = PctAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
						entry.set("subtime", time>0? time:0 );
					}
					
					if(!StringUtils.isEmpty( detail ) ) {
						//细节信息太长 ，需要限制长度
						detail = StringUtils.substring(detail,0, 250);
						entry.set("detail", detail);
					}
				}
			}
			// Saves the whole reloaded record, including rows that were not changed.
			SaveServiceHelper.update(record);
		}
	}
	
	
	/**
	 * 更新任务明细，写入库
	 * @param taskConfigDetailId
	 * @param status
	 * @param seq 子任务序号
	 * @param detail
	 * @param subParam 子任务自定义字段
	 * @param subNextEntity
	 */
	public synchronized void upateTaskRecordDetail( Long taskConfigDetailId, String status, int seq , String detail , String subParam,String subNextEntity) {
		 // Synchronized on this recorder instance, so concurrent calls of this overload do not
		 // interleave their load, append and save of subparam_tag. The other overloads are not
		 // synchronized.
		 DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),"sca_taskrecord");
        
		if(record !=null ) {
			DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entrys)  {
				//taskconfigdetail.id=entry.detailconfig
				if ( taskConfigDetailId.compareTo( Long.valueOf( entry.getLong("detailconfig"))) ==0 &&
					entry.getInt("seq") == seq ) {
					
					Long entryId = entry.getLong("id");
				    // This overload looks up the in-memory row by the persisted entry id, not by
				    // config detail id.
				    if (getTaskRecord().getEntryRows().containsKey(entryId)) {  
				    	//更新缓存
				    	getTaskRecord().getEntryRows().get(entryId).setSubStatus(status);
			        } 
					  
					entry.set("substatus", status );
					if("2".equals(status)) {
						if(entry.getDate("substarttime")==null) {
							entry.set("substarttime", new Date());
						}
					}
					
					// Unlike the four-argument overload, only "4" and "7" record elapsed time
					// here.
					if("4".equals(status)|| "7".equals(status) ) {
						long time = PctAlgoxTimeUtils.getMilliSecond(entry.getDate("substarttime"), new Date());
						entry.set("subtime", time>0? time:0 );
					}
					
					if(!StringUtils.isEmpty( detail ) ) {
						//细节信息太长 ，需要限制长度
						detail = StringUtils.substring(detail,0, 250);
						entry.set("detail", detail);
					}
					String infoMsg =  entry.getString("subparam_tag");
					// The new parameter text is appended to what subparam_tag already holds, so
					// repeated calls accumulate text.
					infoMsg = infoMsg + subParam;
					
					entry.set("subparam", "");
					entry.set("subparam_tag", infoMsg);
					entry.set("subnextentity", subNextEntity);
				}
			}
			SaveServiceHelper.update(record);
		}
	}
	
	/**
	 * 更新任务明细状态
	 * 
	 * @param taskConfigDetailId
	 * @param status
	 */
	public void upateTaskRecordDetail( Long taskConfigDetailId, String status ) {
		// Works only on the in-memory row and writes that single row. The persisted record is not
		// reloaded.
		if(taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		
		// 得到记录entry
		CostTransTaskRecordEntryRow recordEntryRow = this.taskRecord.getEntryRows().get(taskConfigDetailId);
		if(recordEntryRow == null) {
			return;
		}

		recordEntryRow.setSubStatus(status);
		recordEntryRow.setDirtyFlag("SubStatus");
		
		if("2".equals(status)) {
			//正在执行就更新开始计时时间
			recordEntryRow.setSubStartTime(TimeServiceHelper.now());
			recordEntryRow.setDirtyFlag("SubStartTime");
		}
		
		if("4".equals(status) || "7".equals(status)) {
			//执行完成 计算执行耗时 						
			long oldTime = recordEntryRow.getSubTime();
			Long subTime = PctAlgoxTimeUtils.getMilliSecond(recordEntryRow.getSubStartTime(), TimeServiceHelper.now());
			// Time accumulates across runs. For example, 2000 ms already stored plus 500 ms for
			// this run stores 2500.
			recordEntryRow.setSubTime(subTime+oldTime);
			recordEntryRow.setDirtyFlag("SubTime");
		}
		
		BusinessDataWriter.update(this.getRecordEntryType(), new Object[] {recordEntryRow});
	}
	
	/**
	 * 保存任务执行记录
	 * 
	 * @param item 明细项名称
	 * @param taskDetailId  任务明细
	 * @param status 执行状态
	 * @return int 行号
	 */
	public int saveTaskRecordEntry(String item, Long taskDetailId , String status) {
		return saveTaskRecordEntry(item, taskDetailId, status, null);
	}
	
	/**
	 * 保存任务执行记录
	 * 
	 * @param item 明细项名称
	 * @param taskDetailId  任务明细
	 * @param status 执行状态
	 * @return int 行号
	 */
	public int saveTaskRecordEntry(String item, Long taskDetailId , String status,String bigtext) {
		// Returns only the seq from the pair; the new entry id is discarded.
		return this.saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext).t1;
	}
	
	/**
	 * 得到任务执行记录的数据项ID
	 * 
	 * @param taskConfigDetailId
	 * @return 行号与数据项ID
	 */
	public Tuple2<Integer, Long> getTaskRecordEntryRtEntryId(Long taskConfigDetailId) {
		// A pair of (0, 0) means no record or no matching row, and callers cannot tell which case
		// occurred.
		if(taskRecord == null || taskConfigDetailId == null) {
			return new Tuple2<Integer, Long>(0,0l);
		}
		CostTransTaskRecordEntryRow recordEntryRow = this.taskRecord.getEntryRows().get(taskConfigDetailId);
		if(recordEntryRow == null) {
			return new Tuple2<Integer, Long>(0,0l);
		}
		
		return new Tuple2<Integer, Long>(recordEntryRow.getSeq(), recordEntryRow.getEntryId());
	}
	/**
	 * 保存任务执行记录
	 * 
	 * @param item 任务明细项名称
	 * @param taskDetailId  任务明细id
	 * @param status 执行状态
	 * @return 行号与数据项ID
	 */
	public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId , String status,String bigtext) {
		if(taskRecord == null) {
			return new Tuple2<Integer, Long>(0,0l);
		}
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getTaskRecord().getId()),"sca_taskrecord");
		if(record == null) {
			return new Tuple2<Integer, Long>(0,0l);
		}
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		// The new row number follows the persisted rows. For example, 3 existing rows give seq 4.
		int seq = entrys.size() + 1;
		long itemId = DBServiceHelper.genGlobalLongId(); 
		
		if(record !=null ) {
			// 保存到数据库
			CostTransTaskRecordEntryRow recordRow = new CostTransTaskRecordEntryRow();
			recordRow.setEntryId((itemId));
			recordRow.setId(getTaskRecord().getId());
			recordRow.setSeq(seq);
			recordRow.setDetailConfig((taskDetailId));
			recordRow.setSubName(item);
			recordRow.setSubStatus(status);
			recordRow.setSubStartTime(new Date());

			recordRow.setSubStatus("1");
			
			if (StringUtils.isNotEmpty(bigtext)){
				recordRow.setSubParam("");
				recordRow.setSubParam_Tag(bigtext);
			}
			
			// The first row for a config detail id is cached under that id. Later rows for the
			// same id are cached under their own entry id, so the earlier row stays reachable by
			// config detail id.
			if(!getTaskRecord().getEntryRows().containsKey( recordRow.getDetailConfig() )) {
				//记录另外一份数据放到 map中缓存 
				getTaskRecord().getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			}else {
				//已存在时以数据项ID为键放入 map中缓存
				getTaskRecord().getEntryRows().put(recordRow.getEntryId(), recordRow);
			}
			
			//直接持久化到数据文件
			SaveServiceHelper.save(getRecordEntryType(), new Object[] {recordRow});
		}
		
		// Returns the assigned seq and entry id, which the cached-record overloads need in order
		// to find this row again.
		return new Tuple2<Integer, Long>(seq, itemId);
	}

	
	
	/**
	 * 更新任务明细， 写入库
	 * @param taskConfigDetailId
	 * @param detail  结果更新
	 * @param nextPagePara 需要传递另外一个页面的参数的写在这里
	 */
	public void upateTaskRecordDetailPara( Long taskConfigDetailId, String detail ,String nextPagePara) {
		if(taskRecord == null || taskConfigDetailId == null) {
			return;
		}
		
		// 得到记录entry
		CostTransTaskRecordEntryRow recordEntryRow = this.taskRecord.getEntryRows().get(taskConfigDetailId);
		if(recordEntryRow == null) {
			return;
		}
		
		// Sets the in-memory row and flags Detail and SubParam so that the row update writes both
		// fields.
		recordEntryRow.setDetail(detail);
		recordEntryRow.setSubParam(nextPagePara);
		recordEntryRow.setDirtyFlag("Detail");
		recordEntryRow.setDirtyFlag("SubParam");

		BusinessDataWriter.update(this.getRecordEntryType(), new Object[] {recordEntryRow});
	}
	
	/*
	 * 创建并且保存任务记录
	 */
	private CostTransTaskRecordHeader createAndSaveTaskRecord(CostTransCalcContext context, final Long taskRecordId) {
		//根据配置
		DynamicObject taskConfig = context.getTaskConfig();

		CostTransTaskRecordHeader recordHeader = new CostTransTaskRecordHeader();
		Date startTime = TimeServiceHelper.now();

		recordHeader.setId(taskRecordId);
		recordHeader.setTaskName(taskConfig.getString("name"));
		recordHeader.setStartTime(startTime);
		recordHeader.setTime(0l);
		// A new record starts with status "2", progress 0 and time 0, and it is attributed to the
		// current request user.
		recordHeader.setStatus("2");
		recordHeader.setProgress(0);
		recordHeader.setExecutor(RequestContext.get().getCurrUserId());
		recordHeader.setNextPage(taskConfig.getString("nextentity"));
		recordHeader.setTaskConfig(context.getTaskConfigId());

	    DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");
	    int seq = 1;
		// Creates one row per task-config entry, numbered from 1 in config order and keyed in the
		// map by that entry's primary key.
		for(DynamicObject entry : taskConfigEntrys) {
			CostTransTaskRecordEntryRow recordRow = new CostTransTaskRecordEntryRow();
			recordRow.setEntryId((DBServiceHelper.genGlobalLongId()));
			recordRow.setId((taskRecordId));
			recordRow.setSeq(seq);
			recordRow.setDetailConfig(((Long) entry.getPkValue()));
			recordRow.setSubName(entry.getString("subname"));
			recordRow.setSubNextEntity(entry.getString("subnextentity"));
			recordRow.setSubStatus("1");
			// Only the first row starts its timer at the header start time; the others get a start
			// time when their status changes.
			if(seq == 1) {
				//第一项要计算耗时
				recordRow.setSubStartTime(startTime);
			}
			recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
			seq++;
		}
		
		// The header is saved before the rows, and the row save is skipped when the config has no
		// entries.
		SaveServiceHelper.save(getRecordHeadType(), new Object[] {recordHeader});
		if(!recordHeader.getEntryRows().isEmpty()) {
			SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
		}
		return recordHeader;
	}
	
	/*
	 * 加载任务记录
	 */
	private CostTransTaskRecordHeader loadTaskRecord(Long taskRecordId) {
		// Returns null when nothing is stored under the id, which sends the caller down the create
		// path.
		Object[] recordObjs =  BusinessDataServiceHelper.load( new Object[] {taskRecordId} ,this.getRecordHeadType());
		if(recordObjs == null || recordObjs.length == 0) {
			return null;
		}
		CostTransTaskRecordHeader recordHead = (CostTransTaskRecordHeader) recordObjs[0];
		//查询记录表体
		
		IDataManager dataManager =  DataManagerUtils.getDataManager(this.getRecordEntryType());
		// Reads entry rows as standalone objects filtered by the parent fid, because the header
		// load does not fill the map.
		dataManager.setSelectHeadOnly(true);

		List<SqlParameter> sqlParams = new ArrayList<>(1);
		sqlParams.add(new SqlParameter("fid", Types.BIGINT, taskRecordId));
		ReadWhere where = new ReadWhere("fid = ?", sqlParams);
		Object[] entryObjs =  dataManager.read(where );
		for(Object entryObj : entryObjs) {
			CostTransTaskRecordEntryRow entryRow = (CostTransTaskRecordEntryRow) entryObj;
			// Rows are keyed by config detail id, so when two loaded rows share a config detail
			// the later one read replaces the earlier one in the map.
			recordHead.getEntryRows().put(entryRow.getDetailConfig(), entryRow);
		}
		
		return recordHead;
	}
	
	 /**
	 *  更新校验报告 结果
	 * @param checkResultId 验校报告的Id
	 */
	public void upateTaskRecordHander(Long checkResultId, CostTransCalcContext context) {
		// A null or zero report id leaves the report untouched.
		if(PctAlgoxEmptyOrZeroUtils.isEmpty(checkResultId)) {
			return;
		}
		 DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(checkResultId, "pct_costreport");

		 Integer checkNoPassCount = context.getCheckNoPassCount();
		 Integer checkRemaindCount = context.getCheckRemaindCount();
		 // A positive failed-check count takes precedence, a positive reminder count gives "5",
		 // and otherwise the report is marked successful. Null counts are treated as zero.
		 if(checkNoPassCount!=null && checkNoPassCount>0 ) {
				//核对失败
			  checkResult.set("type",CalcReportResultEnum.CALCREPORT_FAIL.getValue());
		 } else if(checkRemaindCount!=null && checkRemaindCount>0 ) {
				//核对告警
			  checkResult.set("type","5");
		 } else { //核对通过
			 checkResult.set("type",CalcReportResultEnum.CALCREPORT_SUC.getValue());
		}
		
		 // Requires a loaded task record. A stored time of 0 is reported as 1, so a finished
		 // report never shows zero use time.
		 long time= this.taskRecord.getTime();
		// 耗时至少记为1
		if ( time<=0) {
			time = 1l;
		}
		 checkResult.set("usetime",time);
		
		// Progress is forced to 100 whatever the task record's own progress is.
		checkResult.set("progress",100 );
		
		SaveServiceHelper.save(new DynamicObject[] {checkResult});
	}
	
}
