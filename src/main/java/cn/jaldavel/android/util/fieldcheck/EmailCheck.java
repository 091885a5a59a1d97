/*
 * Validates an email address in two steps: the base length check with 5 to 200 characters, then a
 * pattern match on the lower-cased value. The buffer holds the message from whichever step failed.
 */
package cn.jaldavel.android.util.fieldcheck;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailCheck extends StringCheck
{
	public EmailCheck( String  oValue )
	{
		super(oValue, 5 , 200 );
		 
	}

	public boolean Check(StringBuffer strErrorInfo)
	{
		boolean bValid;
		strErrorInfo.setLength( 0 );
		bValid= false ;
		

		do
		{
			if ( !super.Check( strErrorInfo ) )
				break ;
			
			String sPatt="^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$"; 
			Pattern p1 = Pattern.compile(sPatt);
			Matcher m1 = p1.matcher(super.StringCheckValue.toLowerCase( Locale.getDefault() ) );
			if ( !m1.find() )
			{
				strErrorInfo.append( "邮箱格式不正确。" );
				break;
			}
			
			bValid= true ;
		}while(false);

		return bValid ;
	}

}
