/*
 * Copies a MongoDB collection to or from a text file holding one JSON document per line, with the
 * first command-line argument choosing the direction. main checks the argument count and
 * dispatches to dump or source. Each of those opens its own connection through getMongoDB, using
 * the shared host and port fields. dump streams documents out through a cursor, while source reads
 * every line in before replacing the collection.
 */
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class IOMain {
	/**
	 * Host and port are static and read by getMongoDB on every call, so changing them before dump
	 * or source redirects that call's connection.
	 */
	public static String mongo_host = "localhost";
	public static int mongo_port = 27017;
	public static void main(String[] args) throws SQLException {
		
		
		// Four arguments are needed: the mode flag, database, collection and file; a mode other
		// than -dump or -source prints the echo below and then does nothing.
		if(args.length<4){
			System.out.println("Syntaxe: java -jar MongoIO.jar <-dump/-source> <database> <collection> < file>");
			return;
		}
		System.out.println("args0: " + args[0]);
		if(args[0].equals("-dump")) 
			IOMain.dump(args[1], args[2], args[3]);
		// source takes the file before the collection, so args[3] is passed ahead of args[2].
		if(args[0].equals("-source"))
			IOMain.source(args[1], args[3], args[2]);
	}
	
	public static MongoDatabase getMongoDB(String dbName){
		MongoClient mongo = MongoClients.create("mongodb://"+mongo_host + ":" + mongo_port);
		return mongo.getDatabase(dbName);
	}
	
	// Writes every document of the collection to the file, one JSON document per line.
	public static void dump(String dbName, String collectionName, String fileName){
		MongoCollection<Document> collection = getMongoDB(dbName).getCollection(collectionName);
		MongoCursor<Document> cursor = collection.find().iterator();
		Document obj;
		System.out.println("on passe ici");

		PrintWriter writer;
		// The try-with-resources closes the cursor whether the loop finishes or the file cannot be
		// opened.
		try (cursor) {
			writer = new PrintWriter(fileName, "UTF-8");
			while(cursor.hasNext()){
				obj = cursor.next();
				// toJson renders each document as JSON text on one line, which source reads back
				// line by line with Document.parse.
				writer.println(obj.toJson());
			}
			writer.close(); 
			System.out.println("Dump réussi");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	// Replaces the collection's contents with the documents read from the file, one JSON document per line.
	public static void source(String dbName, String fileName, String collectionName){
		MongoCollection<Document> collection = getMongoDB(dbName).getCollection(collectionName);
		String line;
		Document entry;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName, StandardCharsets.UTF_8))) {
			// Every line is parsed before the collection is dropped, so a file that fails to parse
			// leaves the collection as it was.
			List<Document> entries = new ArrayList<>();
			while((line = br.readLine())!=null){
				entry = Document.parse(line);
				entries.add(entry);
	
			}
			// Dropping first and then inserting one at a time means a failure partway through
			// leaves only the documents inserted so far.
			collection.drop();
			for(Document parsed : entries)
				collection.insertOne(parsed);
			System.out.println("Source réussie");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
}
