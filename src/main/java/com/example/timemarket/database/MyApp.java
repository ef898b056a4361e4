/*
 * Constants for the local database: its file name, table names, column names, and SQL strings
 * whose {0} and {1} placeholders are filled with MessageFormat.format. The interfaces serve only
 * as namespaces, so every field is implicitly public static final.
 */
package com.example.timemarket.database;

/**
 * Application中的常量定义
 */
public interface MyApp {

    public interface DB {
        /**
         * File name of the SQLite database that DatabaseHelper opens.
         */
        String DATABASE_NAME = "timemart";
        int DATABASE_VERSION = 1;

        /**
         * 表名定义
         */
        public interface TABLES {

            public interface USER{
            	String TABLENAME ="USER";
            	 public interface SQL {
                 	/**
                 	 * Id is an autoincrement row key separate from Userid, which is the id the
                 	 * read and existence queries look up.
                 	 */
                 	String CREATE = "Create  TABLE if not exists " 
                 			+ TABLENAME +
                 			"([Id] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
                 			+ "[Userid] integer NOT NULL,"
                 			+ "[Nickname] varchar(50) NOT NULL,"
                 			+ "[Avatar] varchar(255) NOT NULL);";
                 	String DROP = "DROP TABLE IF EXISTS " + TABLENAME;
                 	String INSERT = "Insert  Into " + TABLENAME +
                 			" ([Userid],[Nickname],[Avatar]) " +
                 			"Values({0},\"{1}\");";
                 	String DELETEALL ="delete from " + TABLENAME;
                 	String DELETE = "delete from " + TABLENAME + " where {0} ";
                 	String UPDATE = "update " + TABLENAME + " set [Count]={0} where {1}";
                 	/**
                 	 * {0} takes a complete condition such as userid=7, not just a value.
                 	 */
                 	String SELECT = "select * from " + TABLENAME + " where {0}";
                 	String SELECTAll = "select * from " + TABLENAME;
                 	String SELECT_COUNT = "select count(*) from " + TABLENAME
                     		+ " where {0}";
                 }
                 /**
                  * Names used to build where clauses in MartDatabaseHelper's lookups; its
                  * ContentValues use the same names as literals.
                  */
                 public interface FIELDS {
                 	String ID ="id";
                 	String USERID ="userid";
                 	String NICKNAME ="nickname";
                 	String AVATAR ="avatar";
                 }
            }
            
           public interface PRODUCT {
               String TABLENAME ="PRODUCT";
               public interface SQL {
               	/**
               	 * The name is written as Product while TABLENAME is PRODUCT. SQLite table and
               	 * column names are case-insensitive, so both refer to one table, and the bracketed
               	 * capitalised columns match the lowercase FIELDS. Column order matters, because
               	 * MartDatabaseHelper reads Productid through Mystatus by positions 1 to 8.
               	 */
               	String CREATE = "Create  TABLE if not exists " 
               			+ "Product" +
               			"([Id] integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
               			+ "[Productid] long NOT NULL,"
               			+ "[Starttime] long NOT NULL,"
               			+ "[Endtime] long NOT NULL,"
               			+ "[Userid] integer NOT NULL,"
               			+ "[Choosen] integer NOT NULL,"
               			+ "[Buyercount] integer NOT NULL,"
               			+ "[Status] integer NOT NULL,"
               			+ "[Mystatus] integer NOT NULL);";
               	String DROP = "DROP TABLE IF EXISTS " + TABLENAME;
               	String INSERT = "Insert  Into " + "Product" +
               			" ([Productid],[Starttime],[Endtime],[Userid],[Choosen],[Buyercount],[Status],[Mystatus]) " +
               			"Values({0},{1},{2},{3},{4},{5},{6},{7});";
               	String DELETEALL ="delete from " + TABLENAME;
               	String DELETE = "delete from " + TABLENAME + " where {0} ";
               	String UPDATE = "update " + "Product" + " set [Count]={0} where {1}";
               	/**
               	 * Filled with productid=N for single lookups, and with userid=0 or userid!=0 to
               	 * split the sell and auction lists.
               	 */
               	String SELECT = "select * from " + TABLENAME + " where {0}";
               	String SELECTAll = "select * from " + TABLENAME;
               	String SELECT_COUNT = "select count(*) from " + TABLENAME
                    	+ " where {0}";
               }
               /**
                * Same lowercase naming as USER's FIELDS; PRODUCTID and USERID feed the where
                * clauses of the product queries.
                */
               public interface FIELDS {
               	String ID ="id";
               	String PRODUCTID ="productid";
               	String STARTTIME ="starttime";
               	String ENDTIME ="endtime";
               	String USERID = "userid";
               	String CHOOSEN = "choosen";
               	String BUYERCOUNT = "buyercount";
                String STATUS = "status";
                String MYSTATUS = "mystatus";
               }
          }
    }

    }
}
