/*
 * Checks a string's length against optional bounds and writes the first violation into a buffer
 * supplied by the caller.
 */
package cn.jaldavel.android.util.fieldcheck;

public class StringCheck
{
	/**
	 * A zero bound means no limit. The one-argument constructor leaves both bounds at zero, so any
	 * value passes.
	 */
	private int iMinLength = 0;
	private int iMaxLength = 0;
	protected String StringCheckValue;

	public StringCheck( String  oValue )
	{
		do
		{
			StringCheckValue =oValue;			
		}while(false);
	}

	public StringCheck( String oValue, int iMinLength, int iMaxLength )
	{
		StringCheckValue = oValue;
		this.iMinLength = iMinLength;
		this.iMaxLength = iMaxLength;
	}

	public boolean Check(StringBuffer strErrorInfo)
	{
		boolean bValid;
		strErrorInfo.setLength( 0 );
		bValid= false ;
		

		do
		{
			// With no minimum, a null or empty value passes before length() is ever called.
			if ( this.iMinLength <= 0
				&& ( StringCheckValue == null
					|| StringCheckValue.length() == 0 ) )
			{
				bValid = true;
				break;
			}
			// The minimum is inclusive: with a minimum of 5, a 5-character value passes and a
			// 4-character value fails.
			if(StringCheckValue.length()<this.iMinLength)
			{
				strErrorInfo.append( "长度必须大于" + this.iMinLength + "个字符。" );
				break;
			}
			// The maximum is inclusive too.
			if(this.iMaxLength!=0)
			{
				if(StringCheckValue.length()>this.iMaxLength)
				{
					
					strErrorInfo.append( "长度必须小于" + this.iMaxLength + "个字符。" );
					
					break;
				}
			
			}
			

			bValid= true ;
		}while(false);

		return bValid ;
	}

}
