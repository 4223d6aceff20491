/*
 * Estimates bottleneck bandwidth and minimum round-trip time from per-packet send and delivery
 * records, and uses them to set a pacing rate, a send quantum and a congestion window in bytes.
 * The caller reports each send through onPacketSent and each delivery through onPacketDelivered,
 * which fills the current rate sample. Each acknowledgement goes through onPacketAcked, which
 * turns the sample into a rate and then runs the model update followed by the window update. The
 * mode moves from STARTUP to DRAIN once bandwidth stops growing, then to PROBE_BW with its cycle
 * of pacing gains, and PROBE_RTT is entered when the RTT estimate ages out. All times are
 * microseconds derived from System.nanoTime.
 */
package SelveVik;

public class BbrCongestionControl {
	// 数据包传输状态模式信息记录
	private long delivered = 0;	//已接收的payload数据，不重复计算,-
	/**
	 * Set to now on every delivery and at the start of each flight; onPacketSent copies it into
	 * each packet as the stamp that ackElapsed is later measured from.
	 */
	private double firstSentTime = 0.0;	// 最新的ACK被新发送的时间,-
	/**
	 * Start of the current send interval; a recorded delivery moves it to that packet's send time.
	 */
	private double flightStartTime = 0.0;	// 最新的ACK被发送的时间,-
	
	/**
	 * A non-zero value marks an app-limited period. onPacketSent flags packets while it is set,
	 * and generateRateSample clears it once delivered passes it.
	 */
	private long appLimitedUntil = 0;	//app limited until this point in packet number,-
	private long appLimitedCount = 0;
	private long lostBytes = 0;			// 发生超时未收到ack的包的payload总字节 
	private long retransBytes = 0;		// 重传的包的payload总字节
	private long bytesInFlight = 0;			// 在网络上等待的未被对方接收到的包
	private long priorInFlight = 0;
	private long lostPackets = 0;		// 在当前数据集合中的丢包数
	private RateSample rateSample = new RateSample();

	// BBR内部状态变量
	// BBR has 4 modes:
	private static final int BBR_STARTUP = 0; 	// ramp up sending rate rapidly to fill pipe
	private static final int BBR_DRAIN = 1; 	// drain any queue created during startup
	private static final int BBR_PROBE_BW = 2; 	// discover, share bw: pace around estimated bw
	private static final int BBR_PROBE_RTT = 3; // cut cwnd to min to probe min_rtt
	
	private int mode = BBR_STARTUP; 		//当前bbr状态
	private double pacingRate = 0.0; // 发送数据包的速率，基于bw估算值
	private long sendQuantum = 0; 		//给出多少每循环的字节
	/**
	 * Window in bytes that hasCwndRoom compares with bytesInFlight.
	 */
	private long cwnd = 5696; 	// 拥塞窗口大小
	private double btlBw = 0.0;	// 我们预期的接收方接收速率
	private int initCwndPackets = 10;
	private double fullBw = 0.0; 				// 我们检查是否已经达到了全带宽
	private long fullBwCount = 0;			// 看看是否真的接收了这么久的吞吐量, 饱和了
	/**
	 * Minimum RTT estimate in microseconds. Zero means there is no sample yet, and
	 * computeCwndForGain then falls back to 5696.
	 */
	private double rtProp = 0.0; 				// 预估传播时间
	private double rtPropStamp = 0.0; 				// 当前预估时间戳
	private double probeRttDoneStamp = 0.0;			// 结束时间戳
	private boolean probeRttRoundDone = false;		// 是否计算结束
	private boolean packetConservation = false;	// 尽快发送不限制发送速率
	private boolean appLimitedExit = false;		//退出应用limited
	private boolean rtPropExpired = false;
	/**
	 * Age in microseconds after which rtProp counts as expired and PROBE_RTT may begin.
	 */
	private int rtPropFilterLength = 10000;			//预估RTT过滤时长
	private double pacingGain = 1.0; 			//  the dynamic gain value. used to scale btlbw to produce pacing_rate
	private double cwndGain = 1.0; 				// used to set cwnd from btlbw
	private int cycleIndex = 0;			// 当前增益循环的索引
	private double cycleStamp = 0.0; 	// 记录循环开始时间
	private boolean filledPipe = false; 		//是否填满了
	private int roundCount = 0; 				// round trip计数
	private boolean roundStart = false; 	// 开始新的一轮
	private long nextRoundDelivered = 0; 			// 何时开始新一轮的标志
	private double sendInterval = 0; 		// 两个数据发送间隔时间
	private long targetCwnd = 0; 				//预估的拥堵窗口
	private long priorCwnd = 0; 				// 上一个cwnd大小步长
	private boolean rtPropSampled = false;	// 当前预估时间已有样本
	
	// 用于在会话期间通过实验增长数据 
	private int bestPacketSize = 0;		// 让我们使用最大的包大小测试最大的带宽 
	private double maxBtlBw = 0.0;		// 最大瓶颈带宽 
	private int maxPacketSize = 0;		// 当前最大的每包StreamData长度
	private int packetSize = 0;		// 每包池StreamData长度
	private boolean packetSizeCapped = false;	// 不再增加包大小
	private int sizeCheckRound = 0;	// 新的检查开始： 
	private Object lock = new Object();

	
	private WindowedFilter windowFilter;
	
	
	
	// 设置当前服务器端允许发送的最大包尺寸字节
	public void setMaxPacketSize(int m)
	{
		// Raising the limit lets updatePacketSizeProbe start growing packetSize again.
		maxPacketSize = m;
		packetSizeCapped = false;
	}
	public void setPacketSize(int m)
	{
		packetSize = m;
	}
	public int getPacketSize()
	{
		return packetSize;
	}

	// 数据发送调试开关
	private boolean isDebug = false;
	public void setDebugEnabled(boolean ok)
	{
		isDebug = ok;
	}
	// get time in us
	static public double nowMicros()
	{
		// System.nanoTime has no fixed origin, so only differences between these microsecond
		// values mean anything.
		return (System.nanoTime() * 1.0)/1000.0;
	}
	private double now()
	{
		return nowMicros();
	}
	
	
	public BbrCongestionControl() {
		windowFilter = new WindowedFilter();
		reset();
	}

	/**
	 * before a packet to be sent
	 */
	public void onPacketSent(SentPacketInfo p)
	{
		synchronized (lock) {

			// With nothing in flight a new flight begins, so both stamps restart at now.
			if (bytesInFlight == 0) {
				flightStartTime = now();
				firstSentTime = now();
			}
			// deliveryRate carries a timestamp here, not a rate. onPacketDelivered subtracts it to
			// get ackElapsed and treats zero as meaning the packet was already delivered.
			p.firstSentTime = flightStartTime;
			p.deliveryRate = firstSentTime;
			p.deliveredCount = delivered;
			p.isAppLimited = appLimitedUntil != 0;
			
			bytesInFlight += (long)p.getLength();
			// Microseconds until the next send at the current pacing rate; for example, a
			// 1424-byte packet at 14.24 bytes/us gives 100 us.
			sendInterval = p.getLength()/pacingRate;
			p.inFlight = sendInterval;
		}
		afterPacketSent();

		if (isDebug)
			traceEvent("onSent, p=>" + p.toString() + "  this:" + this.toString());
	}
	public void startNewRateSample()
	{
		// Starting a fresh sample also snapshots bytesInFlight, which shouldAdvanceCycle compares
		// with the gain-scaled window.
		newRateSample();
		priorInFlight = bytesInFlight;
	}
	/** 
	 * after a packet has been acknowledged
	 */
	public void onPacketAcked(SentPacketInfo p)
	{
		synchronized (lock) {

			// onAckProcessed runs whether or not a usable sample was produced.
			boolean rs = generateRateSample(p);
			if (isDebug)
				traceEvent("===afterAck=== P=> " + p.toString());
			if (rs)
			{
				if (isDebug)
					traceEvent("GenerateRateSample rs=> " + rateSample.toString());
			} else {
				if (isDebug)
					traceEvent("nofiled...");
			}
			onAckProcessed(p);

			if (isDebug)
				traceEvent("afterAck " + this.toString());

		}
	}
	/**
	 * 数据收集
	 * @param p
	 */
	public void onPacketDelivered(SentPacketInfo p)
	{
		synchronized (lock) {
			// The RTT is the elapsed time less a fixed 2 us, floored at 0.001 so that later
			// comparisons never see zero or negative values.
			p.rtt = now() - p.sentTime - 2.0;
			p.rtt = (p.rtt <= 0.0) ?  0.001 : p.rtt;
			// A zero stamp marks a packet that was already counted, so a repeated delivery report
			// changes nothing.
			if (p.deliveryRate==0) {
				return;
			}

			bytesInFlight -= (long)p.getLength();
			delivered += (long)p.getLength();
			firstSentTime = now();
			
			boolean record = true;
			// Only a packet sent after the sample's current starting point replaces it. For
			// example, with priorDelivered 5000, a packet carrying deliveredCount 4000 is ignored.
			if (rateSample.priorDelivered > 0 && p.deliveredCount <= rateSample.priorDelivered)
				record = false;
			if (record)
			{
				rateSample.priorDelivered = p.deliveredCount;
				rateSample.sendRate = p.deliveryRate;
				rateSample.appLimited = p.isAppLimited;
				// Both elapsed times also lose 2 us and are floored at 0.001; generateRateSample
				// takes the larger one as the sample interval.
				rateSample.sendElapsed = (p.sentTime - p.firstSentTime) - 2.0;
				rateSample.sendElapsed = (rateSample.sendElapsed <= 0.0) ?  0.001 : rateSample.sendElapsed;
				rateSample.ackElapsed = (firstSentTime - p.deliveryRate) - 2.0;
				rateSample.ackElapsed = (rateSample.ackElapsed <= 0.0) ?  0.001 : rateSample.ackElapsed;
				flightStartTime = p.sentTime;
			}

			p.deliveryRate = 0;

		}
	}
	// 发送方未受应用限制时，标记应用限制的截止点
	public void setAppLimited(boolean done)
	{	
		// Marks the app-limited point only while the window has room and lost bytes do not exceed
		// retransmitted bytes; the mark is everything delivered plus everything in flight.
		if (!done && appLimitedCount == 0) {
			if (bytesInFlight<cwnd && lostBytes<=retransBytes) {
				appLimitedUntil = delivered + bytesInFlight;
			}
		}
	}
	/**
	 * after be sent one packet
	 */
	public void afterPacketSent()
	{
		checkAppLimitedExit();
	}
	private void checkAppLimitedExit()
	{
		if (bytesInFlight ==0 && appLimitedUntil > 0) {
			appLimitedExit = true;
			if (mode == BBR_PROBE_BW)
				maybeRaisePacingRate(1.0);
		}
	}
	
	public void reset()
	{
		initState();
	}
	public void traceEvent(String s)
	{
		if (!isDebug)
			return;
	}
	public void traceStateEntry(String s)
	{
		if (!isDebug)
			return;
	}
	
	// 是否有必要发送数据
	public boolean hasCwndRoom(){
		return  bytesInFlight <  cwnd;
	}
	// 是否可以发送数据
	public boolean canSend()
	{
		if (hasCwndRoom())
			return true;
		
		return false;
	}
	// 两个数据发送间隔时间
	public double getSendInterval()
	{		
		return sendInterval;
	}
	
	
	private void newRateSample()
	{
		rateSample = new RateSample();
	}
	// 产生新的速率数据
	private boolean generateRateSample(SentPacketInfo p)
	{
		// 确保自上次看到新传送后，就不再对数据进行连接限制
		if (appLimitedUntil > 0 && delivered > appLimitedUntil) {
			// The clear happens before the sample check, so it runs on every ack.
			appLimitedUntil = 0;
		}

		if (rateSample.sendRate == 0)
		{
			return false;
		}

		// The interval is the larger of the send and ack elapsed times. For example, 14240
		// delivered bytes over 1000 us gives 14.24 bytes/us, while an interval shorter than rtProp
		// discards the sample.
		rateSample.interval =  (rateSample.sendElapsed > rateSample.ackElapsed) ? rateSample.sendElapsed : rateSample.ackElapsed;

		rateSample.delivered = delivered - rateSample.priorDelivered;

		// 采样间隔小于预估的rtt时间，丢弃该样本
		if (rateSample.interval < rtProp) {
			rateSample.interval = -1;
			return false;
		}
		
		if (rateSample.interval != 0)
			rateSample.deliveryRate = rateSample.delivered / rateSample.interval;

		return true;
	}





	/*********************************************************
	 *@What：bbr核心算法实现
	 *********************************************************/
	private void initState()
	{
		rtProp = 0.0;
		rtPropStamp = now();
		probeRttDoneStamp = 0.0;
		probeRttRoundDone = false;
		packetConservation = false;
		priorCwnd = 0;
		appLimitedExit = false;
		resetRoundCounting();
		resetFullPipe();
		// updatePacingRate runs before enterStartup, so it uses the gain left by the previous
		// mode. On construction that gain is 1.0, which gives 5696.
		updatePacingRate();
		enterStartup();
	}
	/*
	 *@What：最初的状态，对当前连接点进行探索
	 *@How：设置`pacing_gain`和`cwnd_gain`为`2/ln(2)`。
	 *@Note：进入状态时，设置`mode`属性对应的枚举状态；
		 * cwnd_gain *  pacing_gain 一定大于1
	 */
	private void enterStartup()
	{
		mode = BBR_STARTUP;
		cwndGain = 2.886;
		pacingGain = 2.886;
		traceEvent("BBREnterStartup===");
		traceStateEntry("BBREnterStartup=====");
	}
	private void resetFullPipe()
	{
		filledPipe = false;
		fullBw = 0;
		fullBwCount = 0;
	}

	
	private void onAckProcessed(SentPacketInfo p)
	{
		// The model is updated before the window so that the new bandwidth, rtProp and mode shape
		// the window in the same ack.
		updateControlModel(p);		
		updateWindow();
	}
	private void updateControlModel(SentPacketInfo p)
	{
		// Order matters here. checkFullPipe reads the round flag set by updateBtlBw, and
		// updateProbeRtt reads the rtPropExpired value computed just before it.
		updateBtlBw(p);
		updateProbeBwCycle();
		checkFullPipe();
		checkDrainDone();
		updateRtProp(p);
		updateProbeRtt();
	}
	// 获取到足够的样本
	// 充满管道
	// 当前阶段为自动匹配阶段
	// 排除一小段拥塞控制；
	private void updatePacketSizeProbe()
	{
		// Probing runs only at a round start in PROBE_BW, after the pipe has filled and an rtProp
		// below 15 us has been seen.
		if (rtPropSampled==false)	//获取到足够的样本
			return;
		if (packetSizeCapped)
			return;
		if (filledPipe == false)
			return;
		if (mode != BBR_PROBE_BW)
			return;
		if (roundStart == false)
			return;
		
		if (btlBw >= maxBtlBw)
		{
			// 刚好饱和带宽，尝试扩大池窗口
			maxBtlBw = btlBw;
			bestPacketSize = packetSize;
			// 是否允许继续增长池大小？
			if (packetSize + 1424 > maxPacketSize)
			{
				// With maxPacketSize 4000 and packetSize 2848, the next size 4272 would exceed the
				// limit, so the size stays at 2848 and probing stops.
				packetSizeCapped = true;
			}
			else {
				packetSize += 1424;
				sizeCheckRound = roundCount;
			}
		}
		else {
			// After three rounds with no bandwidth at or above the best, the size returns to the
			// one that gave the best bandwidth and stops changing.
			if ((roundCount - sizeCheckRound) >= 3)
			{
				packetSizeCapped = true;
				packetSize = bestPacketSize;
			}
		}
	}
	/*********************************************************
	 *@What：RT_prop过期时进入PROBE_RTT，并在探测结束后恢复
	 *********************************************************/
	private void updateProbeRtt()
	{

		// enterProbeRtt sets the mode first, so computeRecoveryCwnd takes its PROBE_RTT branch and
		// saves the larger of priorCwnd and cwnd.
		if (mode != BBR_PROBE_RTT && rtPropExpired && appLimitedExit==false) {
			enterProbeRtt();
			priorCwnd = computeRecoveryCwnd();
			probeRttDoneStamp = 0.0;
		}

		if (mode == BBR_PROBE_RTT) {
			handleProbeRtt();
		}

		// Cleared after every ack, so an app-limited exit blocks PROBE_RTT for one update only.
		appLimitedExit = false; // 否决标记
	}
	private void handleProbeRtt()
	{
		// 标记最近的应用发送的数据点
		appLimitedUntil = delivered + bytesInFlight;
		// Keeps the app-limited mark non-zero during the probe, so samples taken now are flagged
		// app-limited.
		if (appLimitedUntil<=0) {
			appLimitedUntil = 1;
		}

		// If there were enough dataPackets in flight during this interval
		if (probeRttDoneStamp == 0.0 && (bytesInFlight <= 5696)) {
			// The probe ends at least 200 us after in-flight bytes first drop to 5696 or less, and
			// only once a new round has also started.
			probeRttDoneStamp = now() + 200.0;
			probeRttRoundDone = false;
			nextRoundDelivered = delivered;
		} else if (probeRttDoneStamp != 0) {
			if (roundStart) {
				probeRttRoundDone = true;
			}
			if (probeRttRoundDone && now() > probeRttDoneStamp) {
				rtPropStamp = now();
				restorePriorCwnd();
				exitProbeRtt();
			}
		}
	}
	// 之前在满带宽状态，进入探测
	private void exitProbeRtt()
	{
		if (filledPipe)
			enterProbeBw();
		else
			enterStartup();
	}
	/*********************************************************
	 *@What：探测最小的rtt时间
	 *@How：设置pacing_gain=1;cwnd_gain=1
	 *********************************************************/
	private void enterProbeRtt()
	{
		mode = BBR_PROBE_RTT;
		pacingGain = 1.0;
		cwndGain = 1.0;
		traceEvent("BBREnterProbeRTT=====");
		traceStateEntry("BBREnterProbeRTT=====");
	}
	/*********************************************************
	 *@What：检查是否已经填满管道
	 *@How：如果连续3轮`BtlBw`的增长都不足25%，则认为已到达全带宽
	 *********************************************************/
	private void checkFullPipe()
	{
		if (filledPipe || !roundStart || rateSample.appLimited) {
			return;
		}
		// With fullBw 100, a btlBw of 120 is below 125, so fullBwCount rises. Three such rounds in
		// a row set filledPipe, and any 25% gain restarts the count.
		if (btlBw >= fullBw * 1.25) {
			fullBw = btlBw;
			fullBwCount = 0;
			return;
		}
		fullBwCount++;
		if (fullBwCount >= 3) {
			filledPipe = true;
		}
	}
	/*********************************************************
	 *@What：排除队列
	 *@How：`pacing_gain`为`1/2.885`，`cwnd_gain`为2.886
	 		在`btl_bw*RT_prop`检测
	 *********************************************************/
	private void enterDrain()
	{
		mode = BBR_DRAIN;
		pacingGain = 0.3466204506065858;
		cwndGain = 2.886;
		traceEvent("BBREnterDrain====");
		traceStateEntry("BBREnterDrain=====");
	}
	private void checkDrainDone()
	{
		// DRAIN lasts until bytesInFlight falls to the 1.0-gain window and then PROBE_BW begins;
		// both checks can fire on the same ack.
		if ((mode == BBR_STARTUP) && filledPipe) {
			enterDrain();
		}
		// 排空当前队列的缓存，以至于接近BDP
		if (mode == BBR_DRAIN && bytesInFlight <= computeCwndForGain(1.0)) {
			enterProbeBw();
		}
	}
	// 根据最新的值调整带宽大小
	private void updateWindow()
	{
		// 先修改当前发包速率
		applyPacingGain();
		// 获取每次能发送实际字节的上下文
		updateSendQuantum();
		// 修改相关拥堵窗口大小
		updateCongestionWindow();

		updatePacketSizeProbe();
	}
	/*
	@param p 已确认的数据包
	 */
	private void updateRtProp(SentPacketInfo p)
	{
		// With rtPropStamp at 0 and now at 10001 us, the 10000 us filter has expired, so any
		// non-negative sample replaces rtProp even if it is larger.
		rtPropExpired = now() > ( rtPropStamp + rtPropFilterLength);
		if (rtProp <= 0 || 
				(p.rtt>=0 && (p.rtt <= rtProp || rtPropExpired)) ) {
			rtProp = p.rtt;
			if (rtProp < 15)
				rtPropSampled = true;
			rtPropStamp = now();
		}
	}

	private int randomInRange(int min, int max)
	{
		return CipherEngine.randomBytes(1)[0] % (max - min + 1) + min;
	}
	/*********************************************************
	 *@What：进入稳态状态下的算法
	 *@How：`pacing_gain`为1，`cwnd_gain`为2.
	 *@Note：随机选择增益循环的起始位置
	 *********************************************************/
	private void enterProbeBw()
	{
		mode =  BBR_PROBE_BW;
		pacingGain = 1.0;
		cwndGain = 2;
		// For a draw r, the first advance lands on index (8 - r) % 8. For example, r = 0 starts at
		// gain 1.25, and r = 6 starts at index 2 with gain 1.0.
		cycleIndex = 7 - randomInRange(0, 6);
		advanceCycleIndex();
		traceEvent("==BBREnterProbeBW");
		traceStateEntry("BBREnterProbeBW====");
	}
	private void updateProbeBwCycle()
	{
		if (mode != BBR_PROBE_BW) {
			return;
		}

		if (shouldAdvanceCycle()) {
			advanceCycleIndex();
		}
	}
	private void advanceCycleIndex()
	{
		cycleStamp = now();
		cycleIndex = (cycleIndex + 1) % 8;
		pacingGain = BbrCongestionControl.CYCLE_GAINS[cycleIndex];
	}

	/**
	 * 	1. 允许cycle_index时间执行`RT_prop`
	 * 	2. Plus：保持使用 inflight 或者检测到损失
	 * 	3. Minus：减少 inflight 到目标或者之前的数据 inflight
	 */
	private boolean shouldAdvanceCycle()
	{
		// 当前增益至少保持一个rtprop周期
		boolean isFullLength = now() - cycleStamp > rtProp;
		// A gain of 1.0 holds for one rtProp. A gain above 1.0 also needs losses or in-flight
		// bytes reaching that gain's window. A gain below 1.0 ends early once in-flight bytes fall
		// to the 1.0 window.
		if (pacingGain == 1.0) {
			return isFullLength;
		}

		// 这个增益为了探测当前带宽空间是否能满足要求,只要检测到丢包，就先不加大带宽
		if (pacingGain > 1.0) {
			return isFullLength && (lostPackets > 0 || priorInFlight >= computeCwndForGain(pacingGain));
		}
		return isFullLength || priorInFlight <= computeCwndForGain(1.0);
	}

	private void updateBtlBw(SentPacketInfo p)
	{
		updateRound(p);

		// 只有在发包速度（带宽）提高或未受应用限制时，才进行设置
		if (rateSample.deliveryRate >= btlBw || !rateSample.appLimited)
		{
			// An app-limited sample updates btlBw only if its rate is at least the current
			// estimate; any update reopens packet size probing.
			btlBw = windowFilter.update(initCwndPackets, roundCount, rateSample).deliveryRate;
			packetSizeCapped = false;
		}
	}
	/**
	 *@What：检测当前RT是否结束
	 * @param p 已确认的数据包
	 */
	private void updateRound(SentPacketInfo p)
	{
		// A round ends when the acked packet was sent after the previous round's delivered mark;
		// the mark then moves to the current delivered total.
		if (p.deliveredCount >= nextRoundDelivered) {
			nextRoundDelivered = delivered;
			roundCount++;
			roundStart = true;
			packetConservation = false;
		} else {
			roundStart = false;
		}
	}

	private void maybeRaisePacingRate(double gain)
	{
		double newRate = gain * btlBw;
		
		// Before the pipe fills, the pacing rate only ever rises; afterwards it follows gain *
		// btlBw both up and down.
		if (filledPipe || newRate > pacingRate)
			pacingRate = newRate;
	}
	/*********************************************************
	 *@What：根据`pacing_gain`修改流量控制
	 *********************************************************/
	private void applyPacingGain()
	{
		maybeRaisePacingRate(pacingGain);
	}
	/*********************************************************
	 *@What：设置每次在时间片内能发送的最大bytes
	 ********************************************************/
	private void updateSendQuantum()
	{
		// A pacingRate of 5000000 is above both thresholds, so the quantum becomes min(5000000,
		// 65536) = 65536.
		if(pacingRate < 157286.4) {
			sendQuantum = 1424;
		} else if (pacingRate < 3.145728E06) {
			sendQuantum = 2848;
		} else {
			sendQuantum = minLong((long)(pacingRate), 65536);
		}
	}
	/*********************************************************
	 *@What：计算每次循环的大小
	 *@How：`cwnd_gain * btlBw * RT_prop + sendQuantum * 3`
	 *********************************************************/
	private void updateTargetCwnd()
	{
		targetCwnd = computeCwndForGain(cwndGain);
	 }
	/**
	 * 计算拥堵窗口的大小
	 * @param gain 扩值
	 * @return 
	 */
	private long computeCwndForGain(double gain)
	{
		// With gain 2, btlBw 10 bytes/us, rtProp 100 us and a quantum of 1424, the result is 2 *
		// 1000 + 4272 = 6272 bytes.
		if (rtProp == 0) {
			return 5696;
		}
		return (long)(gain * (btlBw * rtProp) + 3 * sendQuantum);
	}
	private void resetRoundCounting()
	{
		nextRoundDelivered = 0;
		roundStart = false;
		roundCount = 0;
	}
	private void updatePacingRate()
	{
		pacingRate = pacingGain * 5696.0;
	}
	private boolean isTransmitBlocked() { return false; }

	private long computeRecoveryCwnd()
	{
		if (isTransmitBlocked() || mode == BBR_PROBE_RTT) {
			return maxLong(priorCwnd, cwnd);
		}
		return cwnd;
	}
	private void restorePriorCwnd()
	{
		cwnd = maxLong(cwnd, priorCwnd);
	}
	private void capCwndInProbeRtt()
	{
		if (mode == BBR_PROBE_RTT) {
			cwnd = minLong(cwnd, 5696);
		}
	}
	public void updateCongestionWindow()
	{
		// update target_cwnd
		updateTargetCwnd();

		// 计算获取新的拥堵大小
		applyLossAndConservation();

		// ***cwnd***的修改，需要发送数据包，还是只改变`pacing_rate`
		if (!packetConservation) {
			// After the pipe fills, cwnd grows by newly delivered bytes but stops at targetCwnd.
			// Before that it grows while below target or while fewer than 5696 bytes have been
			// delivered. Either way it is then raised to at least 5696.
			if (filledPipe) {
				// 当到达bdp时，可以修改cwnd的大小为bdp
				cwnd = minLong(cwnd + rateSample.delivered, targetCwnd);
			} else if (cwnd < targetCwnd || delivered < 5696) {
				cwnd = cwnd + rateSample.delivered;
			}
			cwnd = maxLong(cwnd, 5696);
		}
		// 设置最小的cwnd为可发送的bytes数据
		capCwndInProbeRtt();
	}
	
	private void applyLossAndConservation()
	{
		// 应用lost到cwnd;
		if (lostPackets > 0) {
			// lostPackets is subtracted from cwnd directly, with a floor of 1. Under packet
			// conservation, cwnd is then raised to in-flight bytes plus newly delivered bytes.
			cwnd = maxLong(cwnd - lostPackets, 1);
		}
		// 保守模式下cwnd至少为在途数据加上新交付的数据
		if (packetConservation) {
			cwnd = maxLong(cwnd, bytesInFlight + rateSample.delivered);
		}
	}
	
	
	
	private long maxLong(long a, long b)
	{
		return (a > b ? a : b);
	}
	private long minLong(long a, long b)
	{
		return (a < b ? a : b);
	}
	
	
	
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		
		s.append("bbr: packets_in_flight=" + bytesInFlight)
			.append("\tRTprop=" + rtProp)
			.append("\tBtlBw=" + btlBw)
			.append("\tpacing_rate=" + pacingRate)
			.append("\tdelivered=" + delivered)
			.append("\ttarget_cwnd=" + targetCwnd)
			.append("\tcwnd=" + cwnd)
			.append("\tprior_cwnd=" + priorCwnd)
			.append("\trtprop_stamp=" + rtPropStamp)
			
			.append("\tfilled_pipe=" + filledPipe)
			.append("\tfull_bw=" + fullBw)
			.append("\tfull_bw_count=" + fullBwCount)
			.append("\tnext_send_time_interval=" + sendInterval)
			.append("\tnow=" + now())
			.append("\tapp_limited=" + appLimitedUntil)
			.append("\tpacing_gain=" + pacingGain)
			.append("\tcwnd_gain=" + cwndGain)
			
			.append("\tround_count=" + roundCount)
			.append("\tround_start=" + roundStart)
			.append("\tnext_round_delivered=" + nextRoundDelivered)
			.append("\tpackets_lost=" + lostPackets)
			.append("\tprior_inflight=" + priorInFlight)
		.append("\tcurrent_packet_size=" + packetSize)
		.append("\tmax_packet_size=" + maxPacketSize)
		.append("\tstate=" + mode)
		;
		
		return s.toString();
	}
	/**
	 * Gains indexed by cycleIndex: one probing step at 1.25, one draining step at 0.75, and six
	 * steps at 1.0.
	 */
	public static final double CYCLE_GAINS[] = {
		        1.25,
		        0.75,
		        1.0,
		        1.0,
		        1.0,
		        1.0,
		        1.0,
		        1.0
            };
}
