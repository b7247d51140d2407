/*
 * Reads and writes lists of name and creation-time records as a UTF-8 JSON array, using Gson's
 * streaming JsonReader and JsonWriter. Writing runs writeJsonStream, then writeMessagesArray, then
 * writeMessage for each record. Reading mirrors this through readJsonStream, readMessagesArray and
 * readMessage. Each record is an object with the keys "name" and "create", and "create" holds the
 * created field as a long.
 */
package com.valdanix.ibb.models;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class BBFile {
	String name;
	long created;

	public static void writeJsonStream(OutputStream out, List<BBFile> messages) throws IOException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
		writeMessagesArray(writer, messages);
		// Closing the writer flushes its buffer and also closes the wrapped output stream.
		writer.close();
	}

	public static void writeMessagesArray(JsonWriter writer, List<BBFile> messages) throws IOException {
		writer.beginArray();
		for (BBFile message : messages) {
			writeMessage(writer, message);
		}
		writer.endArray();
	}

	public static void writeMessage(JsonWriter writer, BBFile message) throws IOException {
		writer.beginObject();
		writer.name("name").value(message.name);
		// The key is "create", not "created". readMessage matches on the same string, so the two
		// must change together.
		writer.name("create").value(message.created);
		writer.endObject();
	}

	public static List<BBFile> readJsonStream(InputStream in) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
		try {
			return readMessagesArray(reader);
		} finally {
			// The finally block closes the reader, and with it the input stream, even when parsing
			// throws.
			reader.close();
		}
	}

	public static List<BBFile> readMessagesArray(JsonReader reader) throws IOException {
		List<BBFile> messages = new ArrayList<BBFile>();

		reader.beginArray();
		while (reader.hasNext()) {
			messages.add(readMessage(reader));
		}
		reader.endArray();
		return messages;
	}

	public static BBFile readMessage(JsonReader reader) throws IOException {
		// Keys that are missing from the JSON leave their defaults: name stays null and created
		// stays 0.
		BBFile message = new BBFile();

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("name")) {
				message.name = reader.nextString();
			} else if (name.equals("create")) {
				message.created = reader.nextLong();
			}
		}
		reader.endObject();
		return message;
	}
}
