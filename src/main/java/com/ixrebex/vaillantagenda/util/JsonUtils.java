package com.ixrebex.vaillantagenda.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson helpers that all share the single ObjectMapper built by MapperIstance.
 */
public class JsonUtils {
	
	private static ObjectMapper mapper;
	
	
	public static class MapperIstance {
		
		static ObjectMapper mapper;
		
		/**
		 * Built lazily under a lock, so only one mapper is ever created. Dates are written as text
		 * rather than epoch numbers, and JSON properties with no matching field are ignored
		 * instead of failing.
		 */
		public static synchronized ObjectMapper getMapperIstance() {
		   if(mapper == null) {
		      mapper = new ObjectMapper();
		      mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false); 
		      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		   }
		   return mapper;
		}
	}
	
	/**
	 * Genera una stringa JSON a partire da un oggetto qualsiasi
	 * @param obj l'oggetto da trasformare in stringa JSON
	 * @return una stringa JSON che rappresenta l'oggetto passato
	 * come parametro
	 */
	public static <T>String objectToJson(T obj) throws Exception{
		mapper = MapperIstance.getMapperIstance();
		
		String jsonString = mapper.writeValueAsString(obj);
		
		return jsonString;
	}
	
	/**
	 * Genera un oggetto a partire da una stringa JSON
	 */
	public static <T>T jsonToObject(String jsonString, Class<T> clazz) throws Exception{
		mapper = MapperIstance.getMapperIstance();
		T obj = mapper.readValue(jsonString, clazz);
		return obj;
	}
	
	/**
	 * Converte una stringa JSON in lista di oggetti
	 * @return una lista di oggetti della classe specificata con i relativi valori
	 */
	public static <T>List<T> jsonToList(String jsonString, Class<T> clazz)
			throws Exception{
		mapper = MapperIstance.getMapperIstance();
		List<T> list = new ArrayList<T>();
		// A typed collection type makes the elements come back as clazz; plain List.class would
		// give maps.
		list = mapper.readValue(jsonString, TypeFactory.defaultInstance()
				.constructCollectionType(List.class, clazz));
		return list;
	}
	
	/**
	 * Genera una stringa JSON a partire da una lista di oggetti
	 * @param obj una lista di oggetti
	 * @return una stringa JSON che contiene una lista di oggetti con i relativi valori
	 */
	public static <T>String listToJson(List<T> obj) throws Exception{
		return objectToJson(obj);
	}
	
	/**
	 * Converte il nodo indicato di una stringa JSON in oggetto
	 * @param nodeName nome del nodo da convertire
	 * @param clazz classe di destinazione dell'oggetto
	 */
	public static <T>T getObjectFromJsonNode(String jsonString, String nodeName, Class<T> clazz) throws Exception {

		mapper = MapperIstance.getMapperIstance();
		T obj = null;
		
		JsonNode rootNode = mapper.readTree(jsonString);
		// get returns null when nodeName is absent.
		JsonNode neededNode = rootNode.get(nodeName);

		obj = mapper.treeToValue(neededNode, clazz);

		return obj;
	}		
	
	/**
	 * Converte il nodo array indicato di una stringa JSON in una lista di oggetti
	 * @param nodeName nome del nodo da convertire
	 * @param clazz classe di destinazione degli oggetti
	 */
	public static <T>List<T> getListFromJsonNode(String jsonString, String nodeName, Class<T> clazz) throws Exception {

		mapper = MapperIstance.getMapperIstance();
		List<T> list = new ArrayList<T>();
		
		JsonNode rootNode = mapper.readTree(jsonString);
		// The node must be a JSON array. An object node fails the cast with ClassCastException,
		// and a missing node leaves arrayNode null, so size() throws NullPointerException.
		ArrayNode arrayNode = (ArrayNode) rootNode.get(nodeName);
		
		for (int i = 0; i < arrayNode.size(); i++) {
			T obj = mapper.treeToValue(arrayNode.get(i), clazz);
			list.add(obj);
		}
		return list;
	}	

}
