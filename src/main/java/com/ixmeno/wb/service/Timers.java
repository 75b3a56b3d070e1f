package com.ixmeno.wb.service;

import com.ixmeno.wb.utils.Dates;
import com.ixmeno.wb.utils.Log;
import com.ixmeno.wb.utils.Packets;

import java.util.Timer;
import java.util.TimerTask;

public class Timers
{
	private Timer oPingTimer;
	private Timer oSelfStopTimer;
	private Timer oAskNewTimer;
	private MainService oService;
	/**
	 * This is static, so the throttle spans every Timers instance in the process.
	 */
	private static long nLastAsk = 0;

	//инициализация таймеров. Вынесено в отдельный класс
	public Timers(MainService oService)
	{
		this.oService = oService;
	}
	
	
	//Задание таймеров
	public void start()
	{
		oPingTimer = new Timer();
		// The interval is read once here, so later changes take effect only after the next
		// start().
		oPingTimer.schedule(new PingTimerTask(this.oService), MainService.PING_INTERVAL.get(), MainService.PING_INTERVAL.get());
		
		oSelfStopTimer = new Timer();
		// The first check runs after 2 minutes, then every 2 minutes. The service stops itself
		// whenever it is not on top.
		oSelfStopTimer.schedule(new SelfStopTimerTask(this.oService), 2 * Dates.MILLIS_IN_MINUTE, 2 * Dates.MILLIS_IN_MINUTE);

		oAskNewTimer = new Timer();
		oAskNewTimer.schedule(new AskNewTimerTask(this.oService), Dates.MILLIS_IN_MINUTE, Dates.MILLIS_IN_MINUTE);
	}


	class SelfStopTimerTask extends TimerTask
	{
		private MainService oService;
		
		public SelfStopTimerTask(MainService oService)
		{
			this.oService = oService;
		}

		@Override
		public void run()
		{
Log.d("CONNECTION TIMER");
			if((!oService.isIxmenoOnTop()))
			{
				oService.stopThreads(true);
				oService.stopSelf();
Log.d("CONNECTION STOPPING");
			}
		}
	}
	
	
	class AskNewTimerTask extends TimerTask
	{
		private MainService oService;
		
		public AskNewTimerTask(MainService oService)
		{
			this.oService = oService;
		}

		@Override
		public void run()
		{
            // Fresh topics are requested only when notifications are on and more than a minute has
            // passed since the last request.
            if ((oService.bNotifyNew) && ((Dates.getTimeNow() - nLastAsk) > Dates.MILLIS_IN_MINUTE))
            {
            	nLastAsk = Dates.getTimeNow();
				Packets.sendBrdSubsGetFreshTopics(oService);
            }
		}
	}

	
	class PingTimerTask extends TimerTask
	{
		private MainService oService;
		
		public PingTimerTask(MainService oService)
		{
			this.oService = oService;
		}

		@Override
		public void run()
		{
			oService.oSender.sendDigitalPing();
		}
	}

	
	/**
	 * Call this only after start(), because the timers are created there.
	 */
	public void exit()
	{
		oPingTimer.cancel();
		oSelfStopTimer.cancel();
		oAskNewTimer.cancel();
	}
}
