/*
 * Holds a user's raw text and compiles it into the server's text-query form.
 */
package oracle.ultrasearch.query;

/**
 *  A user's query.
 */
public class Query
{
  private String m_text;

  public Query( String text )
  {
    m_text = text;
  }

  /**
   *  Turns the user's words into the server's text query: each word in
   *  braces, joined by " & ".
   */
  public String compile()
  {
    String query = "";
    // Splitting " cached  page" gives an empty first word, which is skipped, so the result is
    // "{cached} & {page}"; null or blank text gives "".
    if ( m_text != null )
      for ( String word : m_text.split( "\\s+" ) )
        if ( !word.isEmpty() )
          query += ( query.isEmpty() ? "{" : " & {" ) + word + "}";
    return query;
  }
}
