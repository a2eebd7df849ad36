/*
 * Checks a delimited file against the line count and total carried in its footer line. validate
 * sums one column over every line that is neither header nor footer, then compares the count and
 * the sum with two columns of the footer. The constructor fixes the column positions, delimiter
 * and tags. A missing token, a bad number or a null value is rethrown as an IOException saying the
 * file is formatted wrong.
 */
package com.ec.revn.dataloader;

import java.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.NoSuchElementException;

public class CheckSumValidator {
  Connection                conn;
  int                       checkColumnInFooter; //Column in the footer that contains the number of lines in the file
  int                       sumColumnInFooter;   //Column that contains the checksum in the footer
  int                       sumarizeColumn;      //Column that contains the values that we need the chesksum calculated for
  String                    delimiter            = "";
  String                    footerTag            = "";
  String                    headerTag            = "";

  public CheckSumValidator(Connection con,
                           int iCheckColumnInFooter,
                           int iSumColumnInFooter,
                           int iSumarizeColumn,
                           String sDelimiter,
                           String sHeaderTag,
                           String sFooterTag) {
    conn = con;
    checkColumnInFooter = iCheckColumnInFooter;
    sumColumnInFooter = iSumColumnInFooter;
    sumarizeColumn = iSumarizeColumn;
    delimiter = sDelimiter;
    if(sFooterTag != null && !"".equals(sFooterTag)) {
      footerTag = sFooterTag;
    }
    else {
      // Without a footer tag, a line counts as footer only if its first token equals this fixed
      // text, so the loop usually runs to end of file and the last line read serves as the footer.
      footerTag = "FOOTER_NOT_APPLICABLE";
    }
    if(sHeaderTag != null && !"".equals(sHeaderTag)) {
      headerTag = sHeaderTag;
    }
    else {
      headerTag = "HEADER_NOT_APPLICABLE";
    }

  }

  public void validate(String fileName, String dir) throws IOException {
    FileReader fr = null;
    try {

      File file = new File(dir, fileName);
      fr = new FileReader(file);
      BufferedReader br = new BufferedReader(fr);
      BigDecimal sum = new BigDecimal(0);
      String line = "";
      String footer = "";
      int counter = 0;
      String pending = null;
      // Each data line waits in pending and is summed only when the next line is read, so the last
      // line of the file is never summed. With H;x, D;5, D;7, F;2;12, the sum is 12 and the count
      // 2 when F is read.
      while((line = br.readLine()) != null) {
        StringTokenizer st = new StringTokenizer(line, delimiter);
        String token = st.nextToken();
        if(pending != null) {
          st = new StringTokenizer(pending, delimiter);
          // sumarizeColumn counts from 1: with 2, one token is skipped and the second is summed.
          for(int i = 0; i < sumarizeColumn - 1; i++) {
            st.nextToken();
          }
          sum = sum.add(new BigDecimal(st.nextToken()));
          counter++;
          pending = null;
        }
        if(headerTag.equals(token) || footerTag.equals(token)) {
          // header and footer lines are not part of the checksum
        }
        else {
          pending = line;
        }
        footer = line;
        if(footerTag.equals(token)) {
          break;
        }
      }
      StringTokenizer st = new StringTokenizer(footer, delimiter);
      String strCount = "";

      // checkColumnInFooter counts from 1, the loop keeping the Nth token; a value of 0 leaves
      // strCount empty and parseInt fails.
      for(int i = 0; i < checkColumnInFooter; i++) {
        strCount = st.nextToken();
      }
      int recordCounter = Integer.parseInt(strCount);
      if(recordCounter != counter) {
        throw new IOException("Wrong number of lines in the file");
      }

      st = new StringTokenizer(footer, delimiter);
      for(int i = 0; i < sumColumnInFooter; i++) {
        strCount = st.nextToken();
      }
      BigDecimal checkSum = new BigDecimal(strCount);

      // Comparing with compareTo makes totals that differ only in scale equal. For example, "10.0"
      // matches "10.00", which BigDecimal.equals would reject.
      if(checkSum.compareTo(sum) != 0) {
        throw new IOException("Check sum not equal to the checksum calculated from the file");
      }
      br.close();
      fr.close();
    }
    catch(NoSuchElementException e) {
      throw new IOException("File is formated wrong");
    }
    catch(NumberFormatException e) {
      throw new IOException("File is formated wrong");
    }
    catch(NullPointerException e) {
      throw new IOException("File is formated wrong");
    }
    finally {
      if(fr != null) {
        fr.close();
      }
    }

  }

}
