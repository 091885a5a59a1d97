/*
 * Validates dates against a start and end fixed at construction. One check requires the end not to
 * be before the start. The other requires a given time to lie inside the window, counting both
 * ends. Each check empties the caller's buffer first, adds a message only on failure, and returns
 * whether it passed.
 */
package cn.jaldavel.android.util.fieldcheck;

import java.util.Date;

public class DatetimeCheck
{
	protected  Date StartTime;
	protected  Date EndTime;
	public DatetimeCheck( Date StartTime,Date EndTime)
	{
		this.StartTime=StartTime;
		this.EndTime =EndTime;
	}
	public boolean Check(StringBuffer strErrorInfo)
	{
		boolean bValid;

		bValid = false;
		strErrorInfo.setLength( 0 );
		// The do/while(false) block lets each failed test break out to the shared return while
		// bValid is still false.
		do
		{
			// The order is checked only when the two fields are different objects; one object
			// passed as both start and end passes.
			if(EndTime!=StartTime)
			{
				if(EndTime.before(StartTime))
					{
						strErrorInfo.append( "必须大于当前时间。" );
						break;
					}
			}

			bValid= true ;
		}while(false);

		return bValid ;
	}
	public boolean Check(Date currentTime,StringBuffer strErrorInfo)
	{
		boolean bValid;

		bValid = false;
		strErrorInfo.setLength( 0 );
		do
		{
			if(currentTime!=null)
			{
				// Both bounds are inclusive. With a 9:00 start and a 17:00 end, 17:00 passes and
				// 17:01 fails.
				if(currentTime.after(EndTime)||currentTime.before(StartTime))
				{
					strErrorInfo.append( "输入时间不符合要求。" );
					break;
				}
			}
			else
			{
				strErrorInfo.append( "输入时间不符合要求。" );
				break;
			}

			bValid= true ;
		}while(false);

		return bValid ;
	}
 
}
