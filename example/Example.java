import lvc.cds.KVS;

// Loads a JSON file, keeps the keys that a regex matches, and writes them out.
// Usage: java -cp "target/classes:target/dependency/*" example/Example.java in.json 'user.*' out.json
public class Example {
	public static void main(String[] args) throws Exception {
		KVS kvs = new KVS();
		kvs.readInFile(args[0]);
		System.out.println("entries: " + kvs.getSize());
		KVS matched = kvs.filter(args[1]);
		System.out.println("matched: " + matched.getSize());
		matched.writeOutFile(args[2]);
	}
}
